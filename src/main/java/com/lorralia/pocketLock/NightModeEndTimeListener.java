/*
 * Stores the hour and minute picked in the end-time dialog on the night-mode preference, then has
 * it refresh its end time.
 */
package com.lorralia.pocketLock;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class NightModeEndTimeListener implements TimePickerDialog.OnTimeSetListener
{

	final NightModePreference preference;

	NightModeEndTimeListener(NightModePreference preference)
	{

		this.preference = preference;

	}

	@Override
	public void onTimeSet(TimePicker picker, int selectedHour, int selectedMinute)
	{

		preference.endHour = selectedHour;
		preference.endMinute = selectedMinute;
		preference.updateEndTime();

	}
}
