/*
 * Runs as a background service that reads the proximity sensor and either the gravity or the
 * accelerometer sensor, and turns those readings into delayed lock and unlock requests.
 * onStartCommand loads its settings from the default shared preferences, derives the tilt
 * thresholds, registers the screen receiver and starts the locking sensors.
 * onSharedPreferenceChanged keeps the same fields current afterwards. onSensorChanged updates the
 * near, upside-down and face-down flags and, depending on whether the screen is on, calls
 * scheduleLock/cancelLock or scheduleUnlock/cancelUnlock, which post or remove runnables on one
 * Handler. A partial wake lock is held from scheduleUnlock until cancelUnlock or onDestroy
 * releases it.
 */
package com.lorralia.pocketLock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.xiaomu.pocketLock.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The service registers itself as both the preference listener and the sensor listener, so
 * unregistering this in onDestroy removes both kinds of callback.
 */
public class LockService extends Service implements OnSharedPreferenceChangeListener, SensorEventListener {

	private SensorManager sensorManager;
	private Sensor proximitySensor, gravitySensor, accelerometerSensor;

	/**
	 * Allocated with capacity 5 only when lock safety is enabled, so it stays null until then.
	 */
	List safetyList;

	private Handler handler;
	/**
	 * Both runnables receive this service; scheduleLock and scheduleUnlock post them, the cancel
	 * methods remove them, and lockPending and unlockPending record whether one is queued.
	 */
	private Runnable lockRunnable = new LockRunnable(this);
	private Runnable unlockRunnable = new UnlockRunnable(this);

	DevicePolicyManager devicePolicyManager;
	ActivityManager activityManager;
	PowerManager powerManager;
	/**
	 * screenOnWakeLock is built with ACQUIRE_CAUSES_WAKEUP and ON_AFTER_RELEASE, so acquiring it
	 * turns the screen on; partialWakeLock keeps the CPU running while an unlock is pending.
	 */
	WakeLock screenOnWakeLock, partialWakeLock;

	SharedPreferences prefs;
	BroadcastReceiver screenReceiver;
	Vibrator vibrator;
	ToneGenerator toneGenerator;

	/**
	 * Sensor modes use 0 for none, 1 for proximity, 2 for gravity and 3 for both. The delays are
	 * milliseconds for postDelayed, and gravityRate is milliseconds that startGravity multiplies
	 * into microseconds.
	 */
	int unlockNotifyMode, lockingSensorMode, unlockingSensorMode, lockDelay, unlockDelay, callState, gravityRate;
	/**
	 * The angles are degrees and the thresholds are m/s^2. proximityThreshold stays 0 until the
	 * first proximity event sets it.
	 */
	float upsideDownLockAngle, tableLockAngle, upsideDownThreshold, tableThreshold, proximityValue, gravityY, gravityZ;
	float proximityThreshold;

	/**
	 * lastMotionTime opens the 300 ms window in which onSensorChanged ignores proximity
	 * transitions.
	 */
	long lastCallTime, lastMotionTime;

	boolean proximityListening, gravityListening, screenOn, rotateLockEnabled, phoneLockEnabled, faceDownEnabled;
	boolean serviceReady, lockPending, unlockPending, useAccelerometer, lockscreenLockEnabled, isNear, upsideDown;
	/**
	 * Each was flag holds the reading from the previous event, so a change into or out of a state
	 * can be detected.
	 */
	boolean faceDown, wasUpsideDown, wasFaceDown, wasNear, persistentNotificationEnabled, lockSafetyEnabled;
	boolean aggressiveMode;

	/**
	 * Loaded from "lockNum" here and written back in onDestroy.
	 */
	int lockNumber;

	HashSet excludedApps;
	String lockTag;

	@Override
	public void onCreate() {

		super.onCreate();

		// Only fetches services, wake locks and sensors; no listener or receiver is registered
		// until onStartCommand runs.
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		screenOnWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ScreenOnLock");
		partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PartialLock");

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		lockNumber = prefs.getInt("lockNum", 0);

		// A Handler created here uses the main thread's looper, so the lock and unlock runnables
		// run on the main thread.
		handler = new Handler();

		screenReceiver = new ScreenReceiver(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);

		// A null intent, as on a sticky restart, skips the call check. During a ringing or
		// off-hook call the method returns before reading settings or registering anything, and
		// only a ringing call stamps lastCallTime.
		if (intent != null) {
			callState = intent.getIntExtra("callState", 0);
			if (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING) {
				if (callState == TelephonyManager.CALL_STATE_RINGING) {
					lastCallTime = System.currentTimeMillis();
				}
				return START_STICKY;
			}
		}

		// parseInt throws NumberFormatException if a stored string is not numeric.
		lockingSensorMode = Integer.parseInt(prefs.getString("lockingSensor",
				getString(R.string.defaultLockingSensor)));
		excludedApps = (HashSet) prefs.getStringSet("excludedApps", new HashSet<String>());
		unlockingSensorMode = Integer.parseInt(prefs.getString("unlockingSensor",
				getString(R.string.defaultUnlockingSensor)));
				
		lockDelay = Integer.parseInt(prefs.getString("lockDelay", getString(R.string.defaultLockDelay)));
		unlockDelay = Integer.parseInt(prefs.getString("unlockDelay", getString(R.string.defaultUnlockDelay)));
		gravityRate = Integer.parseInt(prefs.getString("gravityRate", getString(R.string.defaultGravityRate)));

		// The angle is parsed as an int and then widened to float.
		upsideDownLockAngle = Integer.parseInt(prefs.getString("upsideDownLockAngle",
				getString(R.string.defaultUpsideDownLockAngle)));
		tableLockAngle = Integer.parseInt(prefs.getString("tableLockAngle",
				getString(R.string.defaultTableLockAngle)));

		rotateLockEnabled = prefs.getBoolean("rotateLock",
				Boolean.parseBoolean(getString(R.string.defaultRotateLock)));
		phoneLockEnabled = prefs.getBoolean("phoneLock",
					Boolean.parseBoolean(getString(R.string.defaultPhoneLock)));
		faceDownEnabled = prefs.getBoolean("faceDownLock",
				Boolean.parseBoolean(getString(R.string.defaultFaceDownLock)));
		lockscreenLockEnabled = prefs.getBoolean("lockscreenLock",
				Boolean.parseBoolean(getString(R.string.defaultLockscreenLock)));
		persistentNotificationEnabled = prefs.getBoolean("persistentNotification",
				Boolean.parseBoolean(getString(R.string.defaultPersistentNotification)));

		useAccelerometer = prefs.getBoolean("useAccelerometer",
				Boolean.parseBoolean(getString(R.string.defaultUseAccelerometer)));
		aggressiveMode = prefs.getBoolean("aggressiveMode",
				Boolean.parseBoolean(getString(R.string.defaultAggressiveMode)));
		lockSafetyEnabled = prefs.getBoolean("lockSafety",
				Boolean.parseBoolean(getString(R.string.defaultLockSafety)));

		unlockNotifyMode = Integer
				.parseInt(prefs.getString("unlockNotify", getString(R.string.defaultPrefSound)));
		// notifyUnlock relies on these objects: mode 1 needs the vibrator, mode 2 the tone
		// generator, mode 3 both.
		if (toneGenerator != null) {
			toneGenerator.release();
		}
		if (unlockNotifyMode == 3) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		} else if (unlockNotifyMode == 2) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		} else if (unlockNotifyMode == 1) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}

		if (persistentNotificationEnabled) {
			AppUtils.showRunningNotification(this);
		}

		if (lockSafetyEnabled) {
			safetyList = new ArrayList(5);
		}

		// gravity component (m/s^2) that corresponds to the configured tilt angle
		upsideDownThreshold = (float) (Math.sin(upsideDownLockAngle / 180.0F * (float) Math.PI) * 9.8);
		// For a 30 degree angle, 30/180*pi is about 0.5236 rad, its sine is 0.5, and 0.5*9.8 gives
		// a 4.9 threshold, so a Z reading below -4.9 then counts as face down.
		tableThreshold = (float) (Math.sin(tableLockAngle / 180.0F * (float) Math.PI) * 9.8);

		prefs.registerOnSharedPreferenceChangeListener(this);

		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(screenReceiver, screenFilter);

		// Assumed true at start; each sensor event refreshes it from PowerManager.
		screenOn = true;
		serviceReady = true;

		// With the lockscreen option on, no sensor is started here.
		if (!lockscreenLockEnabled) {
			applyLockingSensors();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregistering without a sensor argument removes this listener from every sensor at once.
		sensorManager.unregisterListener(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		// unregisterReceiver throws if the receiver was never registered, for example when every
		// start command returned early during a call.
		try {
			unregisterReceiver(screenReceiver);
		} catch (Exception e) {
		}
		// Clearing every pending runnable keeps a lock or unlock from firing after the service is
		// gone.
		handler.removeCallbacksAndMessages(null);
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
		if (toneGenerator != null) {
			toneGenerator.release();
		}
		// commit writes synchronously, so the counter is stored before the service dies.
		prefs.edit().putInt("lockNum", lockNumber).commit();
		if (persistentNotificationEnabled) {
			AppUtils.showStoppedNotification(this);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// When the task is swiped away, a one-shot alarm restarts this service about 4000 ms
		// later. ELAPSED_REALTIME does not wake a sleeping device, so the restart may wait until
		// the device is awake.
		Intent restartService = new Intent(getApplicationContext(), this.getClass());
		restartService.setPackage(getPackageName());
		PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 4000, restartServicePI);
	}

	/**
	 * Mode 0, or any other value, makes no sound or vibration. The vibrator and tone generator are
	 * created in onStartCommand or on a preference change to match the mode.
	 */
	public void notifyUnlock() {
		switch (unlockNotifyMode) {
			case 1 :
				vibrator.vibrate(200);
				break;
			case 2 :
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 1000);
				break;
			case 3 :
				vibrator.vibrate(200);
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 1000);
				break;
		}
	}

	/**
	 * lastMotionTime is stamped only when proximity is not yet registered and wake is true. The
	 * next 300 ms of proximity events then change no lock state, so readings that arrive right
	 * after registration cannot schedule or cancel anything.
	 */
	public void wakeProximity(boolean wake) {
		if (proximityListening == false && wake) {
			lastMotionTime = System.currentTimeMillis();
		}
		startProximity();
	}

	/**
	 * Repeated calls while a lock is pending do not restart the delay. With lockDelay 1000 and
	 * triggers at 0 ms and 500 ms, the runnable runs once, at 1000 ms.
	 */
	public void scheduleLock() {
		if (!lockPending) {
			lockPending = true;
			handler.postDelayed(lockRunnable, lockDelay);
		}
	}

	public void cancelLock() {
		if (lockPending) {
			handler.removeCallbacks(lockRunnable);
			lockPending = false;
		}
	}

	/**
	 * The wake lock is taken even when an unlock is already pending, keeping the CPU awake with
	 * the screen off so the delayed post can run. It has no timeout and stays held until
	 * cancelUnlock or onDestroy.
	 */
	public void scheduleUnlock() {
		if (!partialWakeLock.isHeld()) {
			partialWakeLock.acquire();
		}
		if (!unlockPending) {
			unlockPending = true;
			handler.postDelayed(unlockRunnable, unlockDelay);
		}
	}

	/**
	 * The wake lock is released even if no unlock was queued.
	 */
	public void cancelUnlock() {
		if (unlockPending) {
			handler.removeCallbacks(unlockRunnable);
			unlockPending = false;
		}
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
	}

	/**
	 * Any mode outside 0 to 3 leaves the current registrations unchanged.
	 */
	public void applyLockingSensors() {
		switch (lockingSensorMode) {
			case 0 :
				stopProximity();
				stopGravity();
				break;
			case 1 :
				stopGravity();
				startProximity();
				break;
			case 2 :
				stopProximity();
				startGravity();
				break;
			case 3 :
				startProximity();
				startGravity();

				break;
		}
	}

	/**
	 * Same mapping as the locking modes, but proximity goes through wakeProximity(true) so a
	 * freshly registered sensor is ignored for 300 ms.
	 */
	public void applyUnlockingSensors() {

		switch (unlockingSensorMode) {
			case 0 :
				stopProximity();
				stopGravity();
				break;
			case 1 :

				stopGravity();
				wakeProximity(true);
				break;
			case 2 :
				stopProximity();
				startGravity();
				break;
			case 3 :
				wakeProximity(true);
				startGravity();
				break;
		}
	}

	/**
	 * Stores the result of registerListener, so a failed registration leaves the flag false and
	 * the next call tries again.
	 */
	public void startProximity() {
		if (!proximityListening) {
			proximityListening = sensorManager.registerListener(this, proximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * registerListener takes the sampling period in microseconds: a gravityRate of 200 gives
	 * 200000, about five readings a second.
	 */
	public void startGravity() {

		if (!gravityListening) {
			if (useAccelerometer) {
				gravityListening = sensorManager.registerListener(this, accelerometerSensor, gravityRate * 1000);
			} else {
				gravityListening = sensorManager.registerListener(this, gravitySensor, gravityRate * 1000);
			}
		}
	}

	public void stopProximity() {
		if (proximityListening) {
			sensorManager.unregisterListener(this, proximitySensor);
			proximityListening = false;
		}
	}

	/**
	 * Unregisters whichever sensor useAccelerometer currently names, so that flag must not change
	 * while a listener is registered.
	 */
	public void stopGravity() {
		if (gravityListening) {
			if (useAccelerometer) {
				sensorManager.unregisterListener(this, accelerometerSensor);
			} else {
				sensorManager.unregisterListener(this, gravitySensor);
			}
			gravityListening = false;
		}
	}

	/**
	 * Uses notification id 0 and auto-cancels. Tapping it opens MainActivity with the lockSafety
	 * extra, and FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent.
	 */
	public void showRestartNotification() {
		String contentTitle = getString(R.string.titleRestartNotification);
		String contentText = getString(R.string.textRestartNotification);
		Notification.Builder notificationBuilder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_notification_icon).setContentTitle(contentTitle)
				.setContentText(contentText).setTicker(contentTitle + "\n" + contentText)
				.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true);

		Intent notifyIntent = new Intent(this, MainActivity.class);
		notifyIntent.putExtra("lockSafety", true);
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, notificationBuilder.build());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Each key written to these preferences must match a PrefKey constant name, since valueOf
		// throws IllegalArgumentException for any other string.
		switch (PrefKey.valueOf(key)) {
			case lockingSensor :
				lockingSensorMode = Integer.parseInt(prefs.getString("lockingSensor",
						getString(R.string.defaultLockingSensor)));
				if (!lockscreenLockEnabled) {
					applyLockingSensors();
				}
				break;
			// Only stored; it takes effect the next time applyUnlockingSensors runs.
			case unlockingSensor :
				unlockingSensorMode = Integer.parseInt(prefs.getString("unlockingSensor",
						getString(R.string.defaultUnlockingSensor)));
				break;
			case excludedApps :
				excludedApps = (HashSet) prefs.getStringSet("excludedApps", new HashSet<String>());
				break;
			case lockDelay :
				lockDelay = Integer.parseInt(prefs.getString("lockDelay", getString(R.string.defaultLockDelay)));
				break;
			case unlockDelay :
				unlockDelay = Integer.parseInt(prefs.getString("unlockDelay", getString(R.string.defaultUnlockDelay)));
				break;
			case upsideDownLockAngle :
				upsideDownLockAngle = Integer.parseInt(prefs.getString("upsideDownLockAngle",
						getString(R.string.defaultUpsideDownLockAngle)));
				upsideDownThreshold = (float) (Math.sin(upsideDownLockAngle / 180.0F * (float) Math.PI) * 9.8);
				break;
			case tableLockAngle :
				tableLockAngle = Integer.parseInt(prefs.getString("tableLockAngle",
						getString(R.string.defaultTableLockAngle)));
				tableThreshold = (float) (Math.sin(tableLockAngle / 180.0F * (float) Math.PI) * 9.8);
				break;
			case rotateLock :
				rotateLockEnabled = prefs.getBoolean("rotateLock",
						Boolean.parseBoolean(getString(R.string.defaultRotateLock)));
				break;
			case phoneLock :
				phoneLockEnabled = prefs.getBoolean("phoneLock",
						Boolean.parseBoolean(getString(R.string.defaultPhoneLock)));
				break;
			// A running gravity listener is re-registered so that the new sampling period takes effect.
			case gravityRate :
				gravityRate = Integer.parseInt(prefs.getString("gravityRate", getString(R.string.defaultGravityRate)));
				if (gravityListening) {
					stopGravity();
					startGravity();
				}
				break;
			case unlockNotify :
				unlockNotifyMode = Integer.parseInt(prefs.getString("unlockNotify",
						getString(R.string.defaultPrefSound)));
				if (toneGenerator != null) {
					toneGenerator.release();
				}
				if (unlockNotifyMode == 3) {
					toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				} else if (unlockNotifyMode == 2) {
					toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
				} else if (unlockNotifyMode == 1) {
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				}
				break;
			// Turning the lockscreen option on stops both sensors; turning it off restarts them
			// according to lockingSensorMode.
			case lockscreenLock :
				lockscreenLockEnabled = prefs.getBoolean("lockscreenLock",
						Boolean.parseBoolean(getString(R.string.defaultLockscreenLock)));
				serviceReady = true;
				if (lockscreenLockEnabled) {
					stopGravity();
					stopProximity();
				} else {
					applyLockingSensors();
				}
				break;
			case faceDownLock :
				faceDownEnabled = prefs.getBoolean("faceDownLock",
						Boolean.parseBoolean(getString(R.string.defaultFaceDownLock)));
				break;
			case lockSafety :
				lockSafetyEnabled = prefs.getBoolean("lockSafety",
						Boolean.parseBoolean(getString(R.string.defaultLockSafety)));
				if (lockSafetyEnabled) {
					safetyList = new ArrayList(5);
				}
				break;
			case persistentNotification :
				persistentNotificationEnabled = prefs.getBoolean("persistentNotification",
						Boolean.parseBoolean(getString(R.string.defaultPersistentNotification)));
				break;
			case useAccelerometer :
				// stopGravity unregisters the sensor that useAccelerometer names, so it runs first.
				stopGravity();
				useAccelerometer = prefs.getBoolean("useAccelerometer",
						Boolean.parseBoolean(getString(R.string.defaultUseAccelerometer)));
				// Proximity is also dropped so that applyLockingSensors starts from a clean state
				// and registers exactly what the current mode asks for.
				stopProximity();
				if (!lockscreenLockEnabled) {
					applyLockingSensors();
				}
				break;
			// As the last case it needs no break.
			case aggressiveMode :
				aggressiveMode = prefs.getBoolean("aggressiveMode",
						Boolean.parseBoolean(getString(R.string.defaultAggressiveMode)));
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Refreshed on every event, because the screen state decides whether readings drive
		// locking or unlocking.
		screenOn = powerManager.isScreenOn();

		//  ORIENTATION SENSORS

		if (event.sensor.getType() == Sensor.TYPE_GRAVITY || event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Gravity and accelerometer events share this branch. gravityY is the Y axis (index
			// 1) and gravityZ the Z axis (index 2). A Y reading below -upsideDownThreshold means
			// the top of the device points down, and a Z reading below -tableThreshold means the
			// screen faces down.
			gravityY = event.values[1];
			gravityZ = event.values[2];
			wasUpsideDown = upsideDown;
			// With a 45 degree angle the threshold is about 6.93, so a Y reading of -9.8 with the
			// device held top-down sets upsideDown, while -5.0 clears it.
			if (gravityY < -upsideDownThreshold) {
				upsideDown = true;
			} else if (gravityY >= -upsideDownThreshold) {
				upsideDown = false;
			}
			// Face-down is tracked only while enabled; otherwise faceDown and wasFaceDown keep
			// their last values, and every test below checks faceDownEnabled first.
			if (faceDownEnabled) {
				wasFaceDown = faceDown;
				if (gravityZ < -tableThreshold) {
					faceDown = true;
				} else if (gravityZ >= -tableThreshold) {
					faceDown = false;
				}
			}
			if (screenOn) {

				// Once the device is neither face-down nor upside-down, a pending lock is
				// cancelled unless an active proximity sensor still reports near, so a covered
				// sensor keeps its lock.
				if ((!faceDownEnabled || !faceDown) && !upsideDown) {
					if (!proximityListening || !isNear) {
						cancelLock();
					}

				} else if ((faceDownEnabled && faceDown && !wasFaceDown) || (upsideDown && !wasUpsideDown)
						|| (aggressiveMode && ((faceDownEnabled && faceDown) || upsideDown))) {
					scheduleLock();
				}
			} else if (!screenOn) {
				// With the screen off, being face-down or upside-down cancels any pending unlock
				// and releases the wake lock. Leaving either state schedules an unlock unless
				// proximity still reports near.
				if ((faceDownEnabled && faceDown) || upsideDown) {
					cancelUnlock();
				} else if ((faceDownEnabled && !faceDown && wasFaceDown) || (!upsideDown && wasUpsideDown)) {
					if (!proximityListening || !isNear) {
						scheduleUnlock();
					}
				}
			}

			//  PROXIMITY SENSOR

		} else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			proximityValue = event.values[0];
			// A zero threshold means unset, so the first event fixes it at the sensor's maximum
			// range. On a sensor reporting 0 or 5 with a maximum of 5, 0 counts as near and 5 as
			// far.
			if (proximityThreshold == 0) {
				proximityThreshold = event.sensor.getMaximumRange();
			}
			wasNear = isNear;
			if (proximityValue < proximityThreshold) {
				isNear = true;
			} else if (proximityValue >= proximityThreshold) {
				isNear = false;
			}
			// With lastMotionTime at 1000, an event at 1200 is ignored and one at 1300 is handled.
			// isNear and wasNear still update inside the window, so a change that happens there
			// produces no call.
			if (lastMotionTime + 300 <= System.currentTimeMillis()) {

				// Screen on: covering schedules a lock and uncovering cancels it. Screen off:
				// covering cancels a pending unlock and uncovering schedules one.
				if (screenOn) {
					if (!isNear && wasNear) {
						cancelLock();
					} else if (isNear && !wasNear) {
						scheduleLock();
					}
				} else if (!screenOn) {
					if (isNear && !wasNear) {
						cancelUnlock();
					} else if (!isNear && wasNear) {
						scheduleUnlock();
					}
				}
			}
		}
	}

	/**
	 * Accuracy changes are ignored; only values drive the state.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
