/*
 * MainActivity implements it, starting a purchase whenever recordPurchase does not accept these
 * arguments.
 */
package com.lorralia.billing.util;

/** Told when an inventory query ends: the owned purchase's signed data and signature, or null. */
public interface QueryInventoryFinishedListener
{
	void onQueryInventoryFinished(IabResult result, String signedData, String signature);
}
