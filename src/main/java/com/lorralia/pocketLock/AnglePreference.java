/*
 * Binding reads the persisted angle into currentAngle and sets the slider from it. Dragging
 * updates currentAngle and the label, and only a positive close writes the value back as a string.
 * The constructor reads the XML key to choose the offset and the default resource. showDialog
 * gives the neutral button an AngleResetListener once the dialog exists.
 */
package com.lorralia.pocketLock;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.xiaomu.pocketLock.R;

/**
 * Dialog preference that edits one angle in whole degrees, stored as a string. The android:key
 * attribute must be "upsideDownLockAngle" or "tableLockAngle"; the slider of tableLockAngle is
 * offset by 40, so it runs from 40 to 90 degrees.
 */
public class AnglePreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener
{

	TextView currentAngleView;
	SeekBar angleSlider;

	String key, defaultAngle;
	boolean hasOffset;
	/**
	 * Degrees as displayed and saved, not slider progress: for tableLockAngle, progress 30 means
	 * 70.
	 */
	int currentAngle;

	public AnglePreference(Context context, AttributeSet attrs)
	{

		super(context, attrs);

		setPersistent(true);
		setDialogLayoutResource(R.layout.angle_preference_layout);
		setDialogIcon(R.drawable.ic_launcher);
		setPositiveButtonText("\u4fdd\u5b58");
		setNegativeButtonText(android.R.string.cancel);

		key = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "key");
		// A missing android:key leaves key null, so this equals call throws NullPointerException.
		hasOffset = key.equals("tableLockAngle");
		defaultAngle = context.getString(hasOffset ? R.string.defaultTableLockAngle
				: R.string.defaultUpsideDownLockAngle);

	}

	@Override
	protected void onBindDialogView(View view)
	{

		super.onBindDialogView(view);

		// The stored string must parse as a whole number; anything else makes parseInt throw while
		// the dialog is built.
		currentAngle = Integer.parseInt(getPersistedString(defaultAngle));

		currentAngleView = view.findViewById(R.id.textCurrentAngle);
		angleSlider = view.findViewById(R.id.sliderAngle);

		currentAngleView.setText(currentAngle + "\u00b0");
		// With the offset, progress 0 to 50 maps to 40 to 90 degrees; without it, progress equals
		// the angle, 0 to 90.
		angleSlider.setMax(hasOffset ? 50 : 90);
		angleSlider.setProgress(hasOffset ? currentAngle - 40 : currentAngle);

		angleSlider.setOnSeekBarChangeListener(this);

	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{

		// Only the positive button saves.
		if (positiveResult)
		{

			persistString(String.valueOf(currentAngle));

		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{

		super.onPrepareDialogBuilder(builder);

		// add a neutral button for reset
		builder.setNeutralButton("\u9ed8\u8ba4", this);

	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser)
	{

		// Reverses the offset applied when binding, so progress 20 on the table slider gives 60.
		currentAngle = hasOffset ? progress + 40 : progress;

		currentAngleView.setText(currentAngle + "\u00b0");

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

		// The neutral button exists only after super.showDialog; it resets without closing.
		super.showDialog(savedInstanceState);

		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL)
				.setOnClickListener(new AngleResetListener(this));

	}
}
