/*
 * Starts MainActivity with the buyPro extra under Robolectric, where IabHelper's static answer
 * decides the setup result and the purchase data returned. The tests check that isPro is set only
 * for a verified purchase. A generated RSA key pair tests AppUtils.verifySignature on its own.
 */
package com.lorralia.pocketLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.lorralia.billing.util.IabHelper;
import com.lorralia.billing.util.IabResult;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyProTest
{

	MainActivity buyPro()
	{
		return Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("buyPro", true)).setup().get();
	}

	boolean isPro(MainActivity activity)
	{
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isPro", false);
	}

	@After
	public void unpaid()
	{
		// Resets the answer to successful setup with no purchase, so one test's answer does not
		// reach the next.
		IabHelper.answer(true, null, null);
	}

	@Test
	public void buyingEndsUnpaidUnlessAVerifiedPurchaseComes()
	{
		MainActivity activity = buyPro();
		assertTrue(activity.mHelperSetup);
		assertFalse(isPro(activity));

		IabHelper.answer(true, "{\"productId\":\"upgrade\"}", "c2lnbmF0dXJl");
		// A signature that does not verify against the app's key leaves isPro false.
		assertFalse(isPro(buyPro()));

		// The subscription branch queries the inventory before buying.
		boolean[] queried = { false };
		// Passing true takes the subscription branch; the lambda only records that the inventory
		// query ran.
		new PurchaseResultListener(activity, true, (result, data, signature) -> queried[0] = true,
				activity).onIabSetupFinished(new IabResult(true));
		assertTrue(queried[0]);
	}

	@Test
	public void failedSetupShowsTheToast()
	{
		IabHelper.answer(false, null, null);
		MainActivity activity = buyPro();
		assertFalse(activity.mHelperSetup);
		assertEquals("Purchase failed. Are you connected to the internet?", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signaturesVerifyOnlyWithTheirKey() throws Exception
	{
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update("purchase".getBytes());
		byte[] signature = signer.sign();
		// verifySignature takes the X.509-encoded public key as Base64, which is how getEncoded
		// gives it.
		String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

		assertTrue(AppUtils.verifySignature(key, "purchase", Base64.getEncoder().encodeToString(signature)));
		// Changing one byte must break verification.
		signature[0]++;
		assertFalse(AppUtils.verifySignature(key, "purchase", Base64.getEncoder().encodeToString(signature)));
		// An empty key string returns false rather than throwing.
		assertFalse(AppUtils.verifySignature("", "purchase", "c2lnbmF0dXJl"));
	}
}
