/*
 * Wraps the platform NumberPicker in an AlertDialog. The constructor fixes the range, the start
 * value and a positive button that routes to onClick. onClick hands the picker's value to the
 * listener.
 */
package com.garvitro.aapi.fragement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * The number picker of API 11 and later: the platform's NumberPicker in a dialog that reports the
 * value when SET is pressed.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * Any listener of this type is also the other library's listener, so one implementation fits
	 * both dialogs.
	 */
	public interface OnNumberSetListener extends com.michaelnovakjr.numberpicker.NumberPickerDialog.OnNumberSetListener {
	}

	private final NumberPicker picker;
	private final OnNumberSetListener listner;

	public NumberPickerDialog(Context context, OnNumberSetListener listner, int number, int rangeMin, int rangeMax,
			String title) {
		super(context);
		this.listner = listner;
		picker = new NumberPicker(context);
		// setValue is kept within min and max, so the range is set first to keep the start value
		// from being clamped to the default range.
		picker.setMinValue(rangeMin);
		picker.setMaxValue(rangeMax);
		picker.setValue(number);
		setTitle(title);
		setView(picker);
		setButton(BUTTON_POSITIVE, "SET", this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (listner != null) {
			// Clearing focus commits a number still being typed in the picker's text field before
			// the value is read.
			picker.clearFocus();
			listner.onNumberSet(picker.getValue());
		}
	}
}
