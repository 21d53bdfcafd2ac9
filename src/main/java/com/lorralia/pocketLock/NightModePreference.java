/*
 * Binding reads the stored minutes into the hour and minute fields and labels the two buttons;
 * each button opens a 24-hour TimePickerDialog seeded from those fields. updateStartTime and
 * updateEndTime store whatever the fields hold and relabel their button, so the fields must be set
 * before either is called. When isPro is false, showDialog lays the buy-pro prompt over the real
 * dialog.
 */
package com.lorralia.pocketLock;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.xiaomu.pocketLock.R;

/**
 * Night mode start and end times, a pro feature. A pro user ("isPro", set by a verified purchase)
 * picks each time with a TimePickerDialog; the times are kept as minutes after midnight in
 * "nightModeStart" and "nightModeEnd". Anyone else is offered pro over the dialog.
 */
public class NightModePreference extends DialogPreference implements View.OnClickListener
{

	SharedPreferences sharedPrefs;
	Button startButton, endButton;
	/**
	 * Times split from the stored minute counts; the update methods keep them in step with the
	 * preferences.
	 */
	int startHour, startMinute, endHour, endMinute;

	public NightModePreference(Context context, AttributeSet attrs)
	{

		super(context, attrs);

		setDialogLayoutResource(R.layout.night_mode_preference_layout);
		setDialogIcon(R.drawable.ic_launcher);

	}

	@Override
	protected void onBindDialogView(View view)
	{

		super.onBindDialogView(view);

		sharedPrefs = getSharedPreferences();
		// 22:00 to 07:00 until the user picks other times
		int start = sharedPrefs.getInt("nightModeStart", 22 * 60);
		int end = sharedPrefs.getInt("nightModeEnd", 7 * 60);
		// Example: 1395 stored minutes give 1395 / 60 = 23 and 1395 % 60 = 15, shown as 23:15.
		startHour = start / 60;
		startMinute = start % 60;
		endHour = end / 60;
		endMinute = end % 60;

		startButton = view.findViewById(R.id.buttonNightStart);
		endButton = view.findViewById(R.id.buttonNightEnd);
		startButton.setOnClickListener(this);
		endButton.setOnClickListener(this);
		startButton.setText(formatTime(R.string.nightModeStart, startHour, startMinute));
		endButton.setText(formatTime(R.string.nightModeEnd, endHour, endMinute));

	}

	String formatTime(int label, int hour, int minute)
	{

		// %02d pads each field, so 6 and 5 print as 06:05, after the label and a space.
		return getContext().getString(label) + String.format(" %02d:%02d", hour, minute);

	}

	@Override
	protected void showDialog(Bundle savedInstanceState)
	{

		super.showDialog(savedInstanceState);

		// sharedPrefs is ready here because super.showDialog binds the dialog view first.
		if (!sharedPrefs.getBoolean("isPro", false))
		{

			new AlertDialog.Builder(getContext()).setMessage(R.string.textBuyPro)
					.setPositiveButton(R.string.buyPro, new BuyProClickListener(this))
					.setNegativeButton(R.string.notNow, new DialogDismissClickListener(this))
					.setOnCancelListener(new DialogDismissCancelListener(this)).show();

		}
	}

	@Override
	public void onClick(View view)
	{

		// Any other view counts as the end button; only the two buttons use this listener.
		if (view == startButton)
		{
			new TimePickerDialog(getContext(), new NightModeStartTimeListener(this), startHour,
					startMinute, true).show();
		} else
		{
			new TimePickerDialog(getContext(), new NightModeEndTimeListener(this), endHour,
					endMinute, true).show();
		}

	}

	void updateStartTime()
	{

		sharedPrefs.edit().putInt("nightModeStart", startHour * 60 + startMinute).apply();
		startButton.setText(formatTime(R.string.nightModeStart, startHour, startMinute));

	}

	void updateEndTime()
	{

		sharedPrefs.edit().putInt("nightModeEnd", endHour * 60 + endMinute).apply();
		endButton.setText(formatTime(R.string.nightModeEnd, endHour, endMinute));

	}
}
