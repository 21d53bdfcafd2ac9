/*
 * Does nothing until serviceReady is true. Screen off cancels a pending lock before switching to
 * the unlocking sensors, and screen on cancels a pending unlock before switching back. Any other
 * action received is treated as user present and acts only with lockscreen locking.
 */
package com.lorralia.pocketLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by LockService.onStartCommand: keeps screenOn and moves the service between its
 * unlocking sensors (screen off) and locking sensors (screen on). With lockscreen locking, the
 * locking sensors stop when the user is present.
 */
class ScreenReceiver extends BroadcastReceiver
{

	final LockService service;

	ScreenReceiver(LockService service)
	{

		this.service = service;

	}

	@Override
	public void onReceive(Context context, Intent intent)
	{

		if (!service.serviceReady)
		{
			return;
		}

		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{

			service.screenOn = false;
			service.cancelLock();
			service.applyUnlockingSensors();

		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
		{

			service.screenOn = true;
			service.cancelUnlock();
			service.applyLockingSensors();

		} else if (service.lockscreenLockEnabled)
		{

			// user present: the lock screen is gone
			service.cancelLock();
			// Both locking sensors stop, so none run until the next screen on.
			service.stopProximity();
			service.stopGravity();

		}
	}
}
