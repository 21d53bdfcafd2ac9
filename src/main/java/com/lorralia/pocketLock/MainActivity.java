/*
 * Both onCreate and onNewIntent go through handleIntent, so extras on a later launch are handled
 * like those on the first. For buyPro, handleIntent creates an IabHelper and passes its setup
 * result to PurchaseResultListener, with this activity as both the purchase listener and the
 * inventory listener. Both callbacks end in recordPurchase, which sets the isPro preference only
 * for a verified purchase. onDestroy disposes the helper only when mHelperSetup is true.
 */
package com.lorralia.pocketLock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.lorralia.billing.util.IabHelper;
import com.lorralia.billing.util.IabResult;
import com.lorralia.billing.util.OnIabPurchaseFinishedListener;
import com.lorralia.billing.util.QueryInventoryFinishedListener;
import com.xiaomu.pocketLock.R;

/**
 * The app's start: shows the settings, starts LockService, asks for device-admin rights, and
 * handles the "lockSafety" and "buyPro" extras.
 */
public class MainActivity extends Activity implements PreferenceFragment.OnPreferenceStartFragmentCallback,
		OnIabPurchaseFinishedListener, QueryInventoryFinishedListener
{

	/**
	 * Stays null unless a buyPro intent arrived.
	 */
	IabHelper mHelper;
	boolean mHelperSetup;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// After recreation the fragment manager restores the settings fragment itself.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
		}

		// Locking needs an active device admin with the force-lock policy.
		ComponentName admin = new ComponentName(this, AdminReceiver.class);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		if (!devicePolicyManager.isAdminActive(admin))
		{
			startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).putExtra(
					DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
		}

		handleIntent(getIntent());

	}

	@Override
	protected void onNewIntent(Intent intent)
	{

		super.onNewIntent(intent);
		handleIntent(intent);

	}

	void handleIntent(Intent intent)
	{

		// After lock safety stopped the service, the dialog's button starts it again.
		if (intent.getBooleanExtra("lockSafety", false))
		{

			new AlertDialog.Builder(this).setTitle(R.string.titleRestartNotification)
					.setMessage(R.string.textRestartNotification)
					.setPositiveButton(android.R.string.ok, new MainDialogClickListener(this)).show();

		} else if (!AppUtils.isServiceRunning(this))
		{

			// Skipped while the lockSafety dialog is shown, so the stopped service stays down
			// until its OK button is pressed.
			startService(new Intent(this, LockService.class));

		}

		if (intent.getBooleanExtra("buyPro", false))
		{

			// "upgrade" is not a subscription, so the purchase flow starts once setup succeeds.
			mHelper = new IabHelper(this, AppUtils.unshiftString(null));
			mHelper.startSetup(new PurchaseResultListener(this, false, this, this));

		}
	}

	public void handleDialogChoice(boolean choice)
	{

		// The choice argument is ignored; every call starts the service.
		startService(new Intent(this, LockService.class));

	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref)
	{

		// Every fragment-starting preference opens AdvancedPrefsFragment; the back stack entry
		// lets Back return to the main settings.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new AdvancedPrefsFragment()).addToBackStack(null).commit();
		return true;

	}

	// A purchase counts only when its signed data verifies with the app's key.
	boolean recordPurchase(IabResult result, String signedData, String signature)
	{

		// A failed result short-circuits before verifySignature runs.
		boolean paid = result.isSuccess()
				&& AppUtils.verifySignature(AppUtils.unshiftString(null), signedData, signature);
		if (paid)
		{
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isPro", true).apply();
		}
		return paid;

	}

	@Override
	public void onIabPurchaseFinished(IabResult result, String signedData, String signature)
	{

		recordPurchase(result, signedData, signature);

	}

	// Buys the item unless the inventory already holds a verified purchase of it.
	@Override
	public void onQueryInventoryFinished(IabResult result, String signedData, String signature)
	{

		if (!recordPurchase(result, signedData, signature))
		{
			// A failed query also reaches this call, because recordPurchase returns false for it.
			mHelper.launchPurchaseFlow(this, "upgrade", 10002, this, "testtoken2");
		}

	}

	@Override
	protected void onDestroy()
	{

		// Guards the null mHelper of a launch without buyPro; BuyProTest shows the flag also stays
		// false after a failed setup.
		if (mHelperSetup)
		{
			mHelper.dispose();
		}
		super.onDestroy();

	}
}
