/*
 * Builds MainActivity under Robolectric for each test and works its preference screens by clicking
 * preferences and dialog buttons. After each click it idles the main looper so listeners and
 * fragment transactions run. Tests read the default shared preferences to see what each dialog
 * saved, and the fields of the custom preferences to see what the dialog shows.
 */
package com.lorralia.pocketLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.xiaomu.pocketLock.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{

	/**
	 * Robolectric.setupActivity runs onCreate through onResume, so handleIntent has run before
	 * each test.
	 */
	MainActivity activity = Robolectric.setupActivity(MainActivity.class);
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

	PreferenceFragment screen()
	{
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	void open(PreferenceFragment fragment, String key)
	{
		// Clicking through the screen opens the dialog as a user tap would; idling lets it show.
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	PreferenceFragment openAdvanced()
	{
		open(screen(), "advanced");
		// The fragment replace is committed asynchronously, so pending transactions run before the
		// new fragment is looked up.
		activity.getFragmentManager().executePendingTransactions();
		return screen();
	}

	void click(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openingTheAppShowsSettingsStartsTheServiceAndAsksForAdmin()
	{
		assertTrue(screen() instanceof SettingsFragment);
		// A fresh app has no active admin and no running service, so the first launch asks for
		// both.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
				shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(LockService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		// Once admin is active and the service runs, neither happens again.
		shadowOf(activity.getSystemService(DevicePolicyManager.class)).setActiveAdmin(
				new ComponentName(activity, AdminReceiver.class));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(activity, LockService.class);
		shadowOf(activity.getSystemService(ActivityManager.class)).setServices(
				Collections.singletonList(running));
		// With admin active and the service listed as running, a second launch starts nothing.
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertNull(shadowOf(again).getNextStartedActivity());
		assertNull(shadowOf(again).getNextStartedService());
	}

	@Test
	public void faceDownFollowsTheSensorModesAndAdvancedScreenOpens()
	{
		// faceDownLock is enabled only while unlockingSensor is "2"; "0" disables it again.
		assertFalse(screen().findPreference("faceDownLock").isEnabled());
		((ListPreference) screen().findPreference("unlockingSensor")).setValue("2");
		assertTrue(screen().findPreference("faceDownLock").isEnabled());
		((ListPreference) screen().findPreference("unlockingSensor")).setValue("0");
		assertFalse(screen().findPreference("faceDownLock").isEnabled());

		assertTrue(openAdvanced() instanceof AdvancedPrefsFragment);
		assertTrue(screen().findPreference("lockDelay") instanceof TimeSliderPreference);
	}

	@Test
	public void persistentNotificationSettingShowsAndRemovesIt()
	{
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		prefs.edit().putBoolean("persistentNotification", true).commit();
		// With no service running here, turning the setting on posts notification 2 with the
		// not-running title.
		assertEquals(activity.getString(R.string.titlePersistentNotRunning), shadowOf(notifications)
				.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
		prefs.edit().putBoolean("persistentNotification", false).commit();
		// Turning the setting off cancels the notification with id 2.
		assertNull(shadowOf(notifications).getNotification(2));
	}

	@Test
	public void timeSliderShowsSavesResetsAndCancels()
	{
		prefs.edit().putString("lockDelay", "2000").commit();
		PreferenceFragment advanced = openAdvanced();
		open(advanced, "lockDelay");
		TimeSliderPreference lockDelay = (TimeSliderPreference) advanced.findPreference("lockDelay");
		// A stored 2000 ms shows as progress 2000 and a label reading 2.000 followed by the unit.
		assertEquals(2000, lockDelay.timeSlider.getProgress());
		assertEquals("2.000 \u79d2", lockDelay.currentTimeView.getText().toString());
		lockDelay.timeSlider.setProgress(3000);
		click(DialogInterface.BUTTON_POSITIVE);
		// Saving stores the progress as a string, here "3000".
		assertEquals("3000", prefs.getString("lockDelay", null));

		open(advanced, "lockDelay");
		click(DialogInterface.BUTTON_NEUTRAL);
		// Reset sets the slider to the 1000 default but saves nothing; cancel then keeps "3000".
		assertEquals(1000, lockDelay.timeSlider.getProgress());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("3000", prefs.getString("lockDelay", null));
	}

	@Test
	public void angleSlidersShowSaveAndResetWithAndWithoutOffset()
	{
		PreferenceFragment advanced = openAdvanced();
		open(advanced, "tableLockAngle");
		AnglePreference table = (AnglePreference) advanced.findPreference("tableLockAngle");
		// With no stored value, the table default sits at progress 20, which is 60 degrees after
		// the offset of 40.
		assertEquals(20, table.angleSlider.getProgress());
		table.angleSlider.setProgress(30);
		// Progress 30 plus the offset of 40 gives 70, which the positive button saves as "70".
		assertEquals("70\u00b0", table.currentAngleView.getText().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("70", prefs.getString("tableLockAngle", null));
		open(advanced, "tableLockAngle");
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(20, table.angleSlider.getProgress());

		prefs.edit().putString("upsideDownLockAngle", "45").commit();
		open(advanced, "upsideDownLockAngle");
		AnglePreference upsideDown = (AnglePreference) advanced.findPreference("upsideDownLockAngle");
		// No offset here: a stored 45 is progress 45, and reset then save stores the default,
		// "30".
		assertEquals(45, upsideDown.angleSlider.getProgress());
		click(DialogInterface.BUTTON_NEUTRAL);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("30", prefs.getString("upsideDownLockAngle", null));
	}

	@Test
	public void nightModeKeepsPickedTimesForProUsers()
	{
		prefs.edit().putBoolean("isPro", true).commit();
		open(screen(), "nightMode");
		NightModePreference nightMode = (NightModePreference) screen().findPreference("nightMode");
		// For a pro user the latest alert dialog is the preference's own, not the buy-pro prompt.
		assertEquals(nightMode.getDialog(), ShadowAlertDialog.getLatestAlertDialog());

		nightMode.startButton.performClick();
		pick(23, 15);
		nightMode.endButton.performClick();
		pick(6, 30);
		// 23:15 is stored as 23 * 60 + 15 = 1395 minutes, and 6:30 as 390.
		assertEquals(23 * 60 + 15, prefs.getInt("nightModeStart", 0));
		assertEquals(6 * 60 + 30, prefs.getInt("nightModeEnd", 0));
		assertTrue(nightMode.startButton.getText().toString().endsWith("23:15"));
	}

	void pick(int hour, int minute)
	{
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime sets the picker, and the positive button delivers the time to the
		// preference's listener.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void nightModeOffersProToOtherUsers()
	{
		open(screen(), "nightMode");
		DialogPreference nightMode = (DialogPreference) screen().findPreference("nightMode");
		// The not-now button dismisses the prompt and leaves the night mode dialog closed too, so
		// getDialog returns null.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(nightMode.getDialog());

		open(screen(), "nightMode");
		click(DialogInterface.BUTTON_POSITIVE);
		// Buy pro relaunches MainActivity with buyPro, which then runs IabHelper setup.
		Intent buy = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
		assertTrue(buy.getBooleanExtra("buyPro", false));
	}
}
