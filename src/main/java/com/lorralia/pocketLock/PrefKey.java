/*
 * Names must equal the preference keys exactly: valueOf throws IllegalArgumentException for any
 * other key, and renaming a constant cuts off its setting.
 */
package com.lorralia.pocketLock;

/**
 * One constant for each key that the app writes to the default preferences while LockService
 * listens; LockService.onSharedPreferenceChanged switches on PrefKey.valueOf(key).
 */
enum PrefKey
{
	lockingSensor, unlockingSensor, excludedApps, lockDelay, unlockDelay, upsideDownLockAngle,
	tableLockAngle, rotateLock, phoneLock, gravityRate, unlockNotify, lockscreenLock, faceDownLock,
	lockSafety, persistentNotification, useAccelerometer, aggressiveMode, nightModeStart, nightModeEnd,
	isPro
}
