/*
 * Gathers static helpers used across the app: toasts, a running check for LockService, RSA
 * signature verification and the two persistent status notifications. verifySignature rejects
 * empty input, passes the Base64 key to parsePublicKey, then checks the data with
 * verifySignatureWithKey. Both notification builders post under id 2, with a tap action that
 * broadcasts toggleService=true to MyBroadcastReceiver, so showing one replaces the other and a
 * single cancel(2) removes either. unshiftString rebuilds text from encodedBytes by subtracting
 * one from every byte.
 */
package com.lorralia.pocketLock;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorralia.billing.util.Base64;
import com.lorralia.billing.util.Base64DecoderException;
import com.xiaomu.pocketLock.R;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class AppUtils
{

	private static final byte[] shiftedBytes =
	{ /* encoded bytes */ };

	// returns the stored bytes shifted down by one; the argument is not used
	public static String unshiftString(String encodedText)
	{

		byte[] temp = new byte[encodedBytes.length];
		int i;

		for (byte data : encodedBytes)
		{

			data = (byte) (data - 1);

		}

		// generate the actual bytes
		for (i = 0; i < encodedBytes.length; i++)
		{

			// Each output byte is the stored byte minus one, narrowed back to a byte, so a stored
			// 0x42 yields 0x41.
			temp[i] = (byte) (encodedBytes[i] - 1);

		}

		// The bytes are decoded with the platform default charset.
		return new String(temp);
	}

	// encoded key, each byte shifted up by one
	private static final byte[] encodedBytes = { /* encoded key bytes */ };

	// pragma mark - Application Utilities

	public static void showToast(Context context, String text)
	{

		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

	}

	public static boolean isServiceRunning(Context context)
	{

		// Scans the running services, with Integer.MAX_VALUE setting no practical limit, and
		// returns true at the first one whose class name matches LockService.
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// loop through all running services
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE))
		{

			if (LockService.class.getName().equals(
					service.service.getClassName()))
			{

				return true;

			}
		}

		return false;

	}

	// verifies a signature against an encoded RSA public key
	public static boolean verifySignature(String publicKey, String signedData,
			String signature)
	{

		boolean retval = false;

		// TextUtils.isEmpty counts null as empty, so any null or empty argument returns false
		// before the key is parsed.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey)
				|| TextUtils.isEmpty(signature))
		{

			retval = false;

		} else
		{

			// A malformed key does not become false here: parsePublicKey throws
			// IllegalArgumentException, which reaches the caller.
			retval = verifySignatureWithKey(parsePublicKey(publicKey),
					signedData, signature);

		}

		return retval;
	}

	// converts an encoded key to a PublicKey object
	public static PublicKey parsePublicKey(String publicKey)
	{

		try
		{

			// Bad Base64, or a key that is not X.509-encoded, becomes IllegalArgumentException; a
			// missing RSA provider becomes RuntimeException.
			byte[] decodedKey = Base64.decode(publicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory
					.generatePublic(new X509EncodedKeySpec(decodedKey));

		} catch (NoSuchAlgorithmException e)
		{

			throw new RuntimeException(e);

		} catch (InvalidKeySpecException e)
		{

			throw new IllegalArgumentException(e);

		} catch (Base64DecoderException e)
		{

			throw new IllegalArgumentException(e);

		}
	}

	public static boolean verifySignatureWithKey(PublicKey key,
			String signedData, String signature)
	{

		boolean retval = false;

		try
		{

			// Any exception, such as from a null key, a badly encoded signature or a missing
			// algorithm, is caught below and reported as false instead of being thrown.
			Signature signatureAlgorithm = Signature
					.getInstance("SHA1withRSA");
			signatureAlgorithm.initVerify(key);
			// getBytes uses the default charset, so the signature must have been made over the
			// same byte encoding.
			signatureAlgorithm.update(signedData.getBytes());

			retval = signatureAlgorithm.verify(Base64.decode(signature));

		} catch (Exception e)
		{

			// failure; fall through and return false
			retval = false;

		}

		return retval;
	}

	// pragma mark - Notification Utilities
	public static void showRunningNotification(Context context)
	{

		String titleText = context.getString(R.string.titlePersistentRunning);
		String contentText = context
				.getString(R.string.textPersistentNotificationStop);

		// create the notification
		Notification.Builder builder = new Notification.Builder(
				context)
				.setSmallIcon(R.drawable.ic_notification_icon)
				.setContentTitle(titleText)
				.setContentText(contentText)
				.setTicker(titleText + "\n" + contentText)
				.setPriority(Notification.PRIORITY_MIN)
				.setOngoing(true)
				.setAutoCancel(false)
				.setWhen(0L);

		// Tapping the notification broadcasts toggleService=true. Request code 2 with
		// FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
		Intent stopIntent = new Intent(context, MyBroadcastReceiver.class);
		stopIntent.putExtra("toggleService", true);
		PendingIntent pendingStopIntent = PendingIntent.getBroadcast(context, 2,
				stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pendingStopIntent);

		// get NotificationManager service
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// build the notification and show it to the user
		notificationManager.notify(2, builder.build());

	}

	/**
	 * Builds the same ongoing, minimum-priority notification as showRunningNotification, only with
	 * the not-running texts. Its tap intent is identical, so the receiver gets no hint of the
	 * current state.
	 */
	public static void showStoppedNotification(Context context)
	{

		String titleText = context.getString(R.string.titlePersistentNotRunning);
		String contentText = context
				.getString(R.string.textPersistentNotificationStart);

		// create the notification
		Notification.Builder builder = new Notification.Builder(
				context)
				.setSmallIcon(R.drawable.ic_notification_icon)
				.setContentTitle(titleText)
				.setContentText(contentText)
				.setTicker(titleText + "\n" + contentText)
				.setPriority(Notification.PRIORITY_MIN)
				.setOngoing(true)
				.setAutoCancel(false)
				.setWhen(0L);

		Intent startIntent = new Intent(context, MyBroadcastReceiver.class);
		startIntent.putExtra("toggleService", true);
		PendingIntent pendingStartIntent = PendingIntent.getBroadcast(context, 2,
				startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pendingStartIntent);

		// get NotificationManager service
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// build the notification and show it to the user
		notificationManager.notify(2, builder.build());

	}
}
