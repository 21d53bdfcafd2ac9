/*
 * Sends any click on a MainActivity dialog to handleDialogChoice(false), whichever button was
 * pressed.
 */
package com.lorralia.pocketLock;

import android.content.DialogInterface;

class MainDialogClickListener implements DialogInterface.OnClickListener
{

	final MainActivity activity;

	MainDialogClickListener(MainActivity activity)
	{

		this.activity = activity;

	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{

		activity.handleDialogChoice(false);

	}
}
