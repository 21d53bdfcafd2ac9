/*
 * Clears unlockPending first, so a new unlock may be scheduled, and calls cancelUnlock last, after
 * notifyUnlock; LockServiceTest sees the partial wake lock no longer held afterwards.
 */
package com.lorralia.pocketLock;

/**
 * Posted by LockService.scheduleUnlock after unlockDelay: turns the screen on, notifies as
 * unlockNotify says and frees the partial wake lock.
 */
class UnlockRunnable implements Runnable
{

	final LockService service;

	UnlockRunnable(LockService service)
	{

		this.service = service;

	}

	@Override
	public void run()
	{

		service.unlockPending = false;

		// ACQUIRE_CAUSES_WAKEUP turns the screen on; ON_AFTER_RELEASE keeps it on after release.
		service.screenOnWakeLock.acquire();
		service.screenOnWakeLock.release();

		service.notifyUnlock();
		service.cancelUnlock();

	}
}
