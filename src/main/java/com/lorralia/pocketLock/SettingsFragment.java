/*
 * Hosts the main preference screen and keeps dependent settings in sync while it is visible. On
 * creation, and whenever a sensor preference changes, it enables faceDownLock only if the locking
 * or unlocking sensor value is 2 or more. Turning persistentNotification on posts the running or
 * stopped notification according to whether LockService runs; turning it off cancels notification
 * id 2. The change listener is registered in onResume and removed in onPause, so changes made
 * while paused do not trigger these updates.
 */
package com.lorralia.pocketLock;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.xiaomu.pocketLock.R;

public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener
{

	int lockingSensor, unlockingSensor;
	Context context;
	NotificationManager notificationManager;

	public void updateFaceDownPreference()
	{

		// Sensor choices are stored as strings and parsed here, so a non-numeric value throws
		// NumberFormatException. For example, "1" and "2" enable face-down, while "0" and "1"
		// disable it.
		lockingSensor = Integer.parseInt(getPreferenceScreen()
				.getSharedPreferences().getString("lockingSensor",
						getString(R.string.defaultLockingSensor)));
		unlockingSensor = Integer.parseInt(
				getPreferenceScreen().getSharedPreferences().getString(
						"unlockingSensor",
						getString(R.string.defaultUnlockingSensor)));

		// enable the face-down option only when either sensor setting is 2 or above
		if (lockingSensor >= 2 || unlockingSensor >= 2)
		{

			getPreferenceScreen().findPreference("faceDownLock").setEnabled(
					true);

		} else
		{

			getPreferenceScreen().findPreference("faceDownLock").setEnabled(
					false);

		}

	}

	/** Called when the fragment is created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs);
		context = getPreferenceScreen().getContext();

		updateFaceDownPreference();

	}

	@Override
	public void onPause()
	{

		super.onPause();

		// unregister the preference change listener
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onResume()
	{

		super.onResume();

		// set up the preference change listener
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{

		if ("lockingSensor".equals(key) || "lockedSensor".equals(key)
				|| "unlockingSensor".equals(key))
		{

			updateFaceDownPreference();

		} else if ("persistentNotification".equals(key))
		{

			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Reads the new value. If the setting is missing, false is used and the notification
			// is cancelled.
			if (sharedPreferences.getBoolean(key, false))
			{

				if (AppUtils.isServiceRunning(context))
				{

					AppUtils.showRunningNotification(context);

				} else
				{

					AppUtils.showStoppedNotification(context);

				}

			} else
			{

				// Id 2 is the id AppUtils uses for both persistent notifications, so this removes
				// whichever one is shown.
				notificationManager.cancel(2);

			}
		}
	}
}
