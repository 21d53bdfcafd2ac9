/*
 * PurchaseResultListener implements it, and BuyProTest calls it directly with a successful result.
 */
package com.lorralia.billing.util;

/** Told when billing setup ends. */
public interface OnIabSetupFinishedListener
{
	void onIabSetupFinished(IabResult result);
}
