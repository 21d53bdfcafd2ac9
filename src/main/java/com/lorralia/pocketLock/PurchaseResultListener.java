/*
 * Runs when the billing helper finishes setup. On success it either queries inventory for a
 * subscription or launches the one-time "upgrade" purchase flow, and results come back through the
 * inventory or purchase listener passed in. On failure it shows a toast, disposes the helper and
 * leaves mHelperSetup false.
 */
package com.lorralia.pocketLock;

import com.lorralia.billing.util.IabResult;
import com.lorralia.billing.util.OnIabPurchaseFinishedListener;
import com.lorralia.billing.util.OnIabSetupFinishedListener;
import com.lorralia.billing.util.QueryInventoryFinishedListener;

class PurchaseResultListener implements OnIabSetupFinishedListener
{

	final MainActivity activity;
	private final boolean isSubscription;
	private final QueryInventoryFinishedListener inventoryListener;
	private final OnIabPurchaseFinishedListener purchaseListener;

	PurchaseResultListener(MainActivity activity, boolean isSubscription,
			QueryInventoryFinishedListener inventoryListener,
			OnIabPurchaseFinishedListener purchaseListener)
	{

		this.activity = activity;
		this.isSubscription = isSubscription;
		this.inventoryListener = inventoryListener;
		this.purchaseListener = purchaseListener;

	}

	@Override
	public void onIabSetupFinished(IabResult result)
	{

		if (!result.isSuccess())
		{

			AppUtils.showToast(activity, "Purchase failed. Are you connected to the internet?");
			activity.mHelper.dispose();
			activity.mHelperSetup = false;

		} else
		{

			if (isSubscription)
			{
				activity.mHelper.queryInventoryAsync(inventoryListener);

			} else
			{
				// 10002 is the request code that tags this purchase flow.
				activity.mHelper.launchPurchaseFlow(activity, "upgrade", 10002, purchaseListener, "testtoken2");

			}

			// Set true only after the query or purchase flow has been started.
			activity.mHelperSetup = true;

		}
	}
}
