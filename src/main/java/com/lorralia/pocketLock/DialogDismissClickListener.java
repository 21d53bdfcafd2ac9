/*
 * Dismisses the night-mode preference's dialog on any button, ignoring both which button was
 * pressed and the dialog argument.
 */
package com.lorralia.pocketLock;

import android.content.DialogInterface;

class DialogDismissClickListener implements DialogInterface.OnClickListener
{

	final NightModePreference preference;

	DialogDismissClickListener(NightModePreference preference)
	{

		this.preference = preference;

	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{

		preference.getDialog().dismiss();

	}
}
