/*
 * Handles the dialog button that takes the user from the night-mode preference to MainActivity,
 * with the "buyPro" extra set to true.
 */
package com.lorralia.pocketLock;

import android.content.DialogInterface;
import android.content.Intent;

class BuyProClickListener implements DialogInterface.OnClickListener
{

	final NightModePreference preference;

	BuyProClickListener(NightModePreference preference)
	{

		this.preference = preference;

	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{

		preference.sharedPrefs.edit().apply();
		// open the main activity and start buying there
		Intent buyProIntent = new Intent(preference.getContext(),
				MainActivity.class);
		// NEW_TASK lets the start succeed when the preference's context is not an Activity.
		// SINGLE_TOP reuses a MainActivity already on top, so the extra arrives through
		// onNewIntent.
		buyProIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		buyProIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		buyProIntent.putExtra("buyPro", true);
		preference.getContext().startActivity(buyProIntent);

	}
}
