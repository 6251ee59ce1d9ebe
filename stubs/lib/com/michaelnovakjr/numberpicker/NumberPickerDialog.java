/*
 * Stand-in for the number-picker library's NumberPickerDialog, which no registry serves: an
 * AlertDialog holding one NumberPicker.
 */
package com.michaelnovakjr.numberpicker;

import android.app.AlertDialog;
import android.content.Context;

public class NumberPickerDialog extends AlertDialog {

	public interface OnNumberSetListener {
		void onNumberSet(int selectedNumber);
	}

	private final NumberPicker numberPicker;

	public NumberPickerDialog(Context context, int theme, int initialValue) {
		super(context);
		numberPicker = new NumberPicker(context);
		numberPicker.setCurrent(initialValue);
		setView(numberPicker);
	}

	public NumberPicker getNumberPicker() {
		return numberPicker;
	}
}
