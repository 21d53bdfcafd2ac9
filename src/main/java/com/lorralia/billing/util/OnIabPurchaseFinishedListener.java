/*
 * MainActivity implements it and hands all three arguments to recordPurchase, which checks the
 * signature.
 */
package com.lorralia.billing.util;

/** Told when a purchase ends: the purchase's signed data and its signature, or null when none. */
public interface OnIabPurchaseFinishedListener
{
	void onIabPurchaseFinished(IabResult result, String signedData, String signature);
}
