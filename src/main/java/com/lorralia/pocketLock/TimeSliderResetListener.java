/*
 * Moves the time slider back to the preference's defaultValue; onProgressChanged updates the
 * label, and nothing is saved until the positive button is pressed.
 */
package com.lorralia.pocketLock;

import android.view.View;

class TimeSliderResetListener implements View.OnClickListener
{

	final TimeSliderPreference preference;

	TimeSliderResetListener(TimeSliderPreference preference)
	{

		this.preference = preference;

	}

	@Override
	public void onClick(View view)
	{

		preference.timeSlider.setProgress(preference.defaultValue);

	}
}
