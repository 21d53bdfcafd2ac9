/*
 * Both branches act through startService or stopService on LockService; the phone-state branch
 * relies on startService reaching onStartCommand of the service that is already running.
 */
package com.lorralia.pocketLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Toggles LockService from the persistent notification ("toggleService") and passes the phone
 * state to a running service as the "callState" extra.
 */
public class MyBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{

		Intent serviceIntent = new Intent(context, LockService.class);

		if (intent.getBooleanExtra("toggleService", false))
		{

			// Decides from AppUtils.isServiceRunning, so one notification tap flips the current
			// state.
			if (AppUtils.isServiceRunning(context))
			{
				context.stopService(serviceIntent);
			} else
			{
				context.startService(serviceIntent);
			}

		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())
				&& AppUtils.isServiceRunning(context))
		{

			// Reached only while the service runs, so a call never starts a stopped service.
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// Any state other than ringing or offhook, including a missing extra, is sent as idle.
			int callState = TelephonyManager.CALL_STATE_IDLE;
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state))
			{
				callState = TelephonyManager.CALL_STATE_RINGING;
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
			{
				callState = TelephonyManager.CALL_STATE_OFFHOOK;
			}
			serviceIntent.putExtra("callState", callState);
			context.startService(serviceIntent);

		}
	}
}
