/*
 * Number picker dialog that hands the picked value to a listener when SET is pressed. The
 * constructor sets the title, the SET button, the picker's range and its starting value. The click
 * handler reads the current value and dismisses the dialog. The value is saved under "number" in
 * the instance-state bundle and read back after the superclass restores, so it survives
 * recreation.
 */
package com.garvitro.aapi.fragement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.michaelnovakjr.numberpicker.NumberPickerDialog;

public class NumberDialog extends NumberPickerDialog implements
		DialogInterface.OnClickListener {

	private final OnNumberSetListener mCallback;

	private static final String NUMBER = "number";

	public NumberDialog(Context context, OnNumberSetListener callBack,
			int value, int min, int max, String title) {
		super(context, 0, 0);
		mCallback = callBack;
		setTitle(title);
		setButton(AlertDialog.BUTTON_POSITIVE, "SET", this);
		getNumberPicker().setRange(min, max);
		getNumberPicker().setCurrent(value);
	}

	public void onClick(DialogInterface dialog, int which) {
		// With no listener, this handler neither reports the value nor dismisses the dialog.
		if (mCallback != null) {
			getNumberPicker().clearFocus();
			mCallback.onNumberSet(getNumberPicker().getCurrent());
			dialog.dismiss();
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt(NUMBER, getNumberPicker().getCurrent());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int number = savedInstanceState.getInt(NUMBER);
		getNumberPicker().setCurrent(number);
	}
}
