/*
 * Stores the hour and minute picked in the start-time dialog on the night-mode preference, then
 * has it refresh its start time.
 */
package com.lorralia.pocketLock;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class NightModeStartTimeListener implements TimePickerDialog.OnTimeSetListener
{

	final NightModePreference preference;

	NightModeStartTimeListener(NightModePreference preference)
	{

		this.preference = preference;

	}

	@Override
	public void onTimeSet(TimePicker picker, int selectedHour, int selectedMinute)
	{

		preference.startHour = selectedHour;
		preference.startMinute = selectedMinute;
		preference.updateStartTime();

	}
}
