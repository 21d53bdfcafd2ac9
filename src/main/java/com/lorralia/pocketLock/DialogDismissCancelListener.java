/*
 * When the night-mode dialog is cancelled, dismisses the preference's own dialog, taken from
 * getDialog, rather than the dialog passed in.
 */
package com.lorralia.pocketLock;

import android.content.DialogInterface;

class DialogDismissCancelListener implements DialogInterface.OnCancelListener
{

	final NightModePreference preference;

	DialogDismissCancelListener(NightModePreference preference)
	{

		this.preference = preference;

	}

	@Override
	public void onCancel(DialogInterface dialog)
	{

		preference.getDialog().dismiss();
	}
}
