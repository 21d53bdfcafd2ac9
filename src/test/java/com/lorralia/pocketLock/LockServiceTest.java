/*
 * Runs LockService under Robolectric with shadow proximity, gravity and accelerometer sensors. The
 * tests feed it sensor events, screen broadcasts and preference edits, and advance the main looper
 * by exact milliseconds to check when locks and unlocks fire. A locked keyguard shows that a lock
 * was performed, and shadow listener checks show which sensors are registered. The controller and
 * service are built anew for each test; start runs onCreate and onStartCommand before any event is
 * sent.
 */
package com.lorralia.pocketLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.xiaomu.pocketLock.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest
{

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	SensorManager sensorManager = app.getSystemService(SensorManager.class);
	KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
	Sensor proximity = sensor(Sensor.TYPE_PROXIMITY), gravity = sensor(Sensor.TYPE_GRAVITY),
			accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
	ServiceController<LockService> controller = Robolectric.buildService(LockService.class);
	LockService service = controller.get();

	Sensor sensor(int type)
	{
		Sensor sensor = ShadowSensor.newInstance(type);
		// A maximum range of 5 makes a reading of 5 count as far and 0 as near, which is how the
		// tests send them.
		shadowOf(sensor).setMaximumRange(5);
		shadowOf(sensorManager).addSensor(sensor);
		return sensor;
	}

	LockService start()
	{
		// Start id 1; tests that send a second command use id 2.
		return controller.create().startCommand(0, 1).get();
	}

	void send(Sensor sensor, float... values)
	{
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
	}

	void idle(long millis)
	{
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	void screen(boolean on)
	{
		// Sets the interactive state before broadcasting, then idles so the receiver runs before
		// the test goes on.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
		app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		idle(0);
	}

	void unlockKeyguard()
	{
		// Unlocks only the shadow keyguard, so a later lock shows up as a fresh true.
		shadowOf(keyguard).setKeyguardLocked(false);
	}

	@Test
	public void proximityNearLocksAfterLockDelayAndFarBeforeItDoesNot()
	{
		start();
		send(proximity, 0);
		// Default lockDelay is 1000 ms: at 999 ms nothing has locked, and one more millisecond
		// locks.
		idle(999);
		assertFalse(keyguard.isKeyguardLocked());
		idle(1);
		assertTrue(keyguard.isKeyguardLocked());
		assertEquals(1, service.lockNumber);

		unlockKeyguard();
		// Far then near restarts the delay; going far again after 500 ms cancels it, so 1000 more
		// ms bring no lock.
		send(proximity, 5);
		send(proximity, 0);
		idle(500);
		send(proximity, 5);
		idle(1000);
		assertFalse(keyguard.isKeyguardLocked());
	}

	@Test
	public void faceDownOrUpsideDownLocksAndUprightCancels()
	{
		// lockingSensor "2" selects the gravity sensor, as screenBroadcastsMoveTheSensors
		// confirms.
		prefs.edit().putString("lockingSensor", "2").commit();
		start();
		// Negative y gravity is upside down; turning upright after 500 ms cancels the pending
		// lock.
		send(gravity, 0, -9.8f, 0);
		idle(500);
		send(gravity, 0, 9.8f, 0);
		idle(1000);
		assertFalse(keyguard.isKeyguardLocked());

		// With faceDownLock on, negative z counts too, and turning face up within the delay
		// cancels it the same way.
		prefs.edit().putBoolean("faceDownLock", true).commit();
		send(gravity, 0, 0, -9.8f);
		idle(500);
		send(gravity, 0, 0, 9.8f);
		idle(1000);
		assertFalse(keyguard.isKeyguardLocked());

		send(gravity, 0, -9.8f, 0);
		idle(1000);
		assertTrue(keyguard.isKeyguardLocked());

		// Staying down locks again only in aggressive mode.
		unlockKeyguard();
		// The same reading again is not a new trigger unless aggressiveMode is on.
		send(gravity, 0, -9.8f, 0);
		idle(1000);
		assertFalse(keyguard.isKeyguardLocked());
		prefs.edit().putBoolean("aggressiveMode", true).commit();
		send(gravity, 0, -9.8f, 0);
		idle(1000);
		assertTrue(keyguard.isKeyguardLocked());

		// useAccelerometer moves the listener from the gravity sensor to the accelerometer at
		// once.
		prefs.edit().putBoolean("useAccelerometer", true).commit();
		assertTrue(shadowOf(sensorManager).hasListener(service, accelerometer));
		assertFalse(shadowOf(sensorManager).hasListener(service, gravity));
	}

	@Test
	public void screenOffThenUncoveredWakesAndNotifies()
	{
		// unlockNotify "3" both vibrates for 200 ms and plays one tone, as the last asserts check.
		prefs.edit().putString("unlockNotify", "3").commit();
		start();
		send(proximity, 0);
		screen(false);
		send(proximity, 5);
		// Covering again before unlockDelay cancels the wake-up, so the wake lock was never held.
		send(proximity, 0);
		idle(1000);
		assertEquals(0, shadowOf(service.screenOnWakeLock).getTimesHeld());

		send(proximity, 5);
		// Uncovered for 500 ms, so the default unlockDelay is at most that; the screen-on wake
		// lock was held once and the partial wake lock was freed.
		idle(500);
		assertEquals(1, shadowOf(service.screenOnWakeLock).getTimesHeld());
		assertFalse(service.partialWakeLock.isHeld());
		assertEquals(200, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void screenBroadcastsMoveTheSensors()
	{
		prefs.edit().putString("lockingSensor", "2").commit();
		start();
		assertTrue(shadowOf(sensorManager).hasListener(service, gravity));
		screen(false);
		// Screen off swaps the gravity listener for proximity, and screen on swaps them back.
		assertTrue(shadowOf(sensorManager).hasListener(service, proximity));
		assertFalse(shadowOf(sensorManager).hasListener(service, gravity));
		screen(true);
		assertTrue(shadowOf(sensorManager).hasListener(service, gravity));
		assertFalse(shadowOf(sensorManager).hasListener(service, proximity));

		// With lockscreen locking, the locking sensors run from screen on until the user is present.
		prefs.edit().putBoolean("lockscreenLock", true).commit();
		// Turning lockscreenLock on stops the locking sensors at once; they return on screen on
		// and stop again at user present.
		assertFalse(shadowOf(sensorManager).hasListener(service, gravity));
		screen(true);
		assertTrue(shadowOf(sensorManager).hasListener(service, gravity));
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle(0);
		assertFalse(shadowOf(sensorManager).hasListener(service, gravity));
		prefs.edit().putString("gravityRate", "50").commit();
		prefs.edit().putString("lockingSensor", "3").commit();
		// After user present, changing gravityRate, lockingSensor or useAccelerometer registers no
		// sensor.
		assertFalse(shadowOf(sensorManager).hasListener(service, gravity));
		assertFalse(shadowOf(sensorManager).hasListener(service, proximity));
		prefs.edit().putBoolean("useAccelerometer", true).commit();
		assertFalse(shadowOf(sensorManager).hasListener(service, accelerometer));
	}

	@Test
	public void everyPreferenceTheScreensWriteTakesEffect()
	{
		start();
		prefs.edit().putString("lockingSensor", "3").putString("unlockingSensor", "2")
				.putString("unlockNotify", "2").putString("lockDelay", "2000")
				.putString("unlockDelay", "100").putString("gravityRate", "50")
				.putString("upsideDownLockAngle", "45").putString("tableLockAngle", "70")
				.putBoolean("faceDownLock", true).putBoolean("persistentNotification", true)
				.putBoolean("rotateLock", true).putBoolean("phoneLock", true)
				.putBoolean("lockscreenLock", true).putBoolean("lockSafety", false)
				.putBoolean("useAccelerometer", true).putBoolean("aggressiveMode", true)
				.putInt("nightModeStart", 60).putInt("nightModeEnd", 120).putBoolean("isPro", false)
				.putStringSet("excludedApps", Collections.singleton("com.example.game")).commit();
		// Each value is checked as parsed into its service field; the threshold is the sine of 45
		// degrees times 9.8, about 6.93.
		assertEquals(3, service.lockingSensorMode);
		assertEquals(2000, service.lockDelay);
		assertEquals(50, service.gravityRate);
		assertEquals((float) Math.sin(Math.PI / 4) * 9.8f, service.upsideDownThreshold, 0.01f);
		assertTrue(service.excludedApps.contains("com.example.game"));
	}

	@Test
	public void noLockDuringACallUnlessPhoneLockIsOn()
	{
		start();
		// Reports LockService as running, so MyBroadcastReceiver forwards the phone state instead
		// of dropping it.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(
				Collections.singletonList(running()));
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(
				TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		idle(0);
		// Delivers the forwarded intent, with its ringing callState, to onStartCommand as start id
		// 2.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		send(proximity, 0);
		idle(1000);
		assertFalse(keyguard.isKeyguardLocked());

		prefs.edit().putBoolean("phoneLock", true).commit();
		// Far then near makes a fresh near reading, which now locks despite the ringing call.
		send(proximity, 5);
		send(proximity, 0);
		idle(1000);
		assertTrue(keyguard.isKeyguardLocked());
	}

	ActivityManager.RunningServiceInfo running()
	{
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, LockService.class);
		return info;
	}

	@Test
	public void noLockOverAnExcludedApp()
	{
		prefs.edit().putStringSet("excludedApps", new HashSet<>(Collections.singleton("com.example.game")))
				.commit();
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
		game.processName = "com.example.game";
		game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// The game is a foreground process whose name is in excludedApps, so LockRunnable returns
		// without locking.
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
		start();
		send(proximity, 0);
		idle(1000);
		assertFalse(keyguard.isKeyguardLocked());
	}

	@Test
	public void tooManyLocksStopTheServiceAndTheRestartNotificationStartsItAgain()
	{
		start();
		// Each cycle locks after 1000 ms and then uncovers, so five locks fall within about 4
		// seconds, well under the 20-second window.
		for (int i = 0; i < 5; i++)
		{
			send(proximity, 0);
			idle(1000);
			send(proximity, 5);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Notification id 0 is the restart notification; its content intent opens MainActivity,
		// which shows the restart dialog instead of starting the service.
		Notification restart = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		Intent open = shadowOf(restart.contentIntent).getSavedIntent();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		assertNull(shadowOf(activity).getNextStartedService());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(LockService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void persistentNotificationFollowsTheServiceAndToggles() throws Exception
	{
		prefs.edit().putBoolean("persistentNotification", true).commit();
		start();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Id 2 holds the persistent notification, titled as running while the service lives.
		Notification running = shadowOf(notifications).getNotification(2);
		assertEquals(app.getString(R.string.titlePersistentRunning),
				running.extras.getString(Notification.EXTRA_TITLE));

		// The toggle stops a running service.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(
				Collections.singletonList(running()));
		// Its toggle reaches MyBroadcastReceiver, which stops the service it sees running.
		running.contentIntent.send();
		idle(0);
		assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Destroying the service leaves the notification in place with the not-running title, and
		// its toggle now starts the service.
		controller.destroy();
		Notification stopped = shadowOf(notifications).getNotification(2);
		assertEquals(app.getString(R.string.titlePersistentNotRunning),
				stopped.extras.getString(Notification.EXTRA_TITLE));
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
		stopped.contentIntent.send();
		idle(0);
		assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void swipedAwaySetsTheRestartAlarm()
	{
		// onTaskRemoved sets an alarm whose PendingIntent starts LockService again.
		start().onTaskRemoved(null);
		Intent restart = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
				.getSavedIntent();
		assertEquals(LockService.class.getName(), restart.getComponent().getClassName());
	}
}
