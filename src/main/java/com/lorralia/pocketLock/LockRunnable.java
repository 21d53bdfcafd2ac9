/*
 * Reads and updates only shared LockService fields. It clears lockPending and returns early when a
 * call or an excluded foreground process forbids locking; otherwise it calls lockNow and counts
 * the lock.
 */
package com.lorralia.pocketLock;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.telephony.TelephonyManager;

/**
 * Posted by LockService.scheduleLock after lockDelay: locks the screen unless a call or an
 * excluded app in front forbids it, and stops the service when lock safety sees too many locks.
 */
class LockRunnable implements Runnable
{

	final LockService service;

	LockRunnable(LockService service)
	{

		this.service = service;

	}

	@Override
	public void run()
	{

		// Cleared before the early returns, so a suppressed lock still allows a new one to be
		// scheduled.
		service.lockPending = false;

		// A ringing or answered call is never interrupted unless phone locking is enabled.
		if (!service.phoneLockEnabled
				&& (service.callState == TelephonyManager.CALL_STATE_RINGING
						|| service.callState == TelephonyManager.CALL_STATE_OFFHOOK))
		{
			return;
		}

		// no lock while an excluded app is in front
		for (RunningAppProcessInfo process : service.activityManager.getRunningAppProcesses())
		{
			if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& service.excludedApps.contains(process.processName))
			{
				return;
			}
		}

		service.devicePolicyManager.lockNow();
		service.lockNumber++;

		// Lock safety keeps the last 5 lock times; 5 locks within 20 seconds stop the service.
		if (service.lockSafetyEnabled)
		{

			long now = System.currentTimeMillis();
			service.safetyList.add(now);
			if (service.safetyList.size() > 5)
			{
				service.safetyList.remove(0);
			}
			// The size check means fewer than five locks never stop the service; for example,
			// locks at 0, 3, 6, 9 and 12 seconds give 12000 - 0 < 20000, so it stops.
			if (service.safetyList.size() == 5 && now - (Long) service.safetyList.get(0) < 20000)
			{
				service.stopSelf();
				service.showRestartNotification();
			}
		}
	}
}
