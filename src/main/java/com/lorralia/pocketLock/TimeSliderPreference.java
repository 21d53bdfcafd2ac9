/*
 * Shows a dialog with a seek bar for choosing a value in milliseconds for lockDelay, unlockDelay
 * or gravityRate. The key, read from the android:key attribute in the constructor, selects the
 * explanation, warning, maximum and default strings when the dialog view is bound. currentValue
 * follows the slider and is persisted as a string only when the positive button closes the dialog.
 * showDialog replaces the neutral button's listener with TimeSliderResetListener, which moves the
 * slider to defaultValue without closing the dialog.
 */
package com.lorralia.pocketLock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.xiaomu.pocketLock.R;

public class TimeSliderPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener
{

	TextView explanationView, warningView, currentTimeView, minTimeView,
			maxTimeView;
	SeekBar timeSlider;
	SharedPreferences sharedPrefs;

	// variables to set the preferences with
	String key, explanationText, warningText;
	int maxValue, defaultValue, currentValue;

	// sets up the dialog to be shown
	@Override
	protected void onBindDialogView(View view)
	{

		super.onBindDialogView(view);

		sharedPrefs = getSharedPreferences();

		// The preference must declare android:key, since a null key throws here. Any other key
		// leaves the texts null and keeps maxValue and defaultValue from before (0 on the first
		// bind).
		if (key.equals("lockDelay"))
		{

			explanationText = getContext().getString(R.string.explanationLockDelay);
			warningText = getContext().getString(R.string.warningLockDelay);
			maxValue = Integer.parseInt(getContext().getString(R.string.maxLockDelay));
			defaultValue = Integer.parseInt(getContext().getString(
					R.string.defaultLockDelay));

		} else if (key.equals("unlockDelay"))
		{

			explanationText = getContext().getString(R.string.explanationUnlockDelay);
			warningText = getContext().getString(R.string.warningUnlockDelay);
			maxValue = Integer.parseInt(getContext().getString(R.string.maxUnlockDelay));
			defaultValue = Integer.parseInt(getContext().getString(
					R.string.defaultUnlockDelay));

		} else if (key.equals("gravityRate"))
		{

			explanationText = getContext().getString(R.string.explanationGravityRate);
			warningText = getContext().getString(R.string.warningGravityRate);
			maxValue = Integer.parseInt(getContext().getString(R.string.maxGravityRate));
			defaultValue = Integer.parseInt(getContext().getString(
					R.string.defaultGravityRate));

		}

		// The value is stored as text, and the default's text is used when nothing is stored yet.
		// For example, a default of 500 gives "500", which parses back to 500.
		currentValue = Integer.parseInt(getPersistedString(Integer
				.toString(defaultValue)));

		explanationView = view
				.findViewById(R.id.textTimerSliderExplanation);
		warningView = view.findViewById(R.id.textTimerWarning);
		currentTimeView = view.findViewById(R.id.textCurrentTime);
		minTimeView = view.findViewById(R.id.textMinTime);
		maxTimeView = view.findViewById(R.id.textMaxTime);
		timeSlider = view.findViewById(R.id.sliderTime);

		explanationView.setText(explanationText);
		warningView.setText(warningText);
		// For example, 1500 ms shows "1.500" and the unit suffix. String.format uses the default
		// locale, so the decimal separator may differ.
		currentTimeView.setText(String.format("%.3f", currentValue / 1000.0F)
				+ " \u79d2");
		minTimeView.setText(Integer.toString(0) + "s");
		// Integer division truncates, so a maximum of 2500 is labelled "2s".
		maxTimeView.setText(Integer.toString(maxValue / 1000) + "s");
		// The max is set before the progress because setProgress clamps to the current max. In the
		// other order, a value above the old max would be clipped.
		timeSlider.setMax(maxValue);
		timeSlider.setProgress(currentValue);

		timeSlider.setOnSeekBarChangeListener(this);

	}

	protected void onDialogClosed(boolean positiveResult)
	{

		if (positiveResult)
		{

			// Cancel discards slider moves. currentValue stays changed in memory until the next
			// bind reloads it from storage.
			persistString(String.valueOf(currentValue));

		}
	}

	public TimeSliderPreference(Context context, AttributeSet attrs)
	{

		super(context, attrs);

		setPersistent(true);
		setDialogLayoutResource(R.layout.time_slider_preference_layout);
		setDialogIcon(R.drawable.ic_launcher);
		setPositiveButtonText("\u4fdd\u5b58");
		setNegativeButtonText(android.R.string.cancel);

		// Reads the preference's own key from the XML attributes so that onBindDialogView and
		// showDialog can branch on it.
		key = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "key");

	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{

		super.onPrepareDialogBuilder(builder);

		// add a neutral button for reset
		builder.setNeutralButton("\u9ed8\u8ba4", this);

	}

	// interface methods for the seekbar
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser)
	{

		// Also fires for changes made in code, such as by the reset listener, so the label always
		// tracks the slider. Progress ranges from 0 to maxValue.
		currentValue = progress;

		currentTimeView.setText(String.format("%.3f", currentValue / 1000.0F)
				+ " \u79d2");

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar)
	{
	}

	@Override
	protected void showDialog(Bundle savedInstanceState)
	{

		// getButton returns the button only once the dialog exists, so this must follow
		// super.showDialog. Setting the button's View listener stops the automatic dismiss.
		super.showDialog(savedInstanceState);

		if (key.equals("lockDelay"))
		{
			defaultValue = Integer.parseInt(getContext().getString(
					R.string.defaultLockDelay));
		} else if (key.equals("unlockDelay"))
		{
			defaultValue = Integer.parseInt(getContext().getString(
					R.string.defaultUnlockDelay));
		} else if (key.equals("gravityRate"))
		{
			defaultValue = Integer.parseInt(getContext().getString(
					R.string.defaultGravityRate));
		}

		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL)
				.setOnClickListener(new TimeSliderResetListener(this));

	}
}
