/*
 * Each call reports to its listener at once, before returning, from the static answer that every
 * instance shares.
 */
package com.lorralia.billing.util;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid: setup
 * succeeds, the inventory holds no purchase and a purchase does not go through. Only a test's own
 * call (answer) makes it answer otherwise.
 */
public class IabHelper
{

	private static boolean setupSucceeds = true;
	private static String paidData, paidSignature;

	public IabHelper(Context context, String publicKey)
	{
	}

	/** For tests only: how setup ends, and the purchase to answer with (null data: unpaid). */
	public static void answer(boolean setupSucceeds, String paidData, String paidSignature)
	{
		IabHelper.setupSucceeds = setupSucceeds;
		IabHelper.paidData = paidData;
		IabHelper.paidSignature = paidSignature;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(setupSucceeds));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		listener.onQueryInventoryFinished(new IabResult(true), paidData, paidSignature);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload)
	{
		listener.onIabPurchaseFinished(new IabResult(paidData != null), paidData, paidSignature);
	}

	public void dispose()
	{
	}
}
