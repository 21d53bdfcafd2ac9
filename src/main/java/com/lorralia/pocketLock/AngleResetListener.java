/*
 * Puts an AnglePreference's slider back to its default angle on click, taking 40 off the default
 * when the preference has an offset.
 */
package com.lorralia.pocketLock;

import android.view.View;

class AngleResetListener implements View.OnClickListener
{

	final AnglePreference preference;

	AngleResetListener(AnglePreference preference)
	{
		this.preference = preference;
	}

	@Override
	public void onClick(View v)
	{

		if (preference.hasOffset)
		{

			// For example, a default of "90" sets progress 50 when hasOffset is true. A
			// non-numeric default throws NumberFormatException.
			preference.angleSlider
					.setProgress(Integer.parseInt(preference.defaultAngle) - 40);

		} else
		{

			preference.angleSlider
					.setProgress(Integer.parseInt(preference.defaultAngle));

		}
	}
}
