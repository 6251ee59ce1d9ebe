/*
 * Stand-in for the number-picker library's NumberPicker, which no registry serves: the platform's
 * NumberPicker under the library's method names.
 */
package com.michaelnovakjr.numberpicker;

import android.content.Context;

public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context) {
		super(context);
	}

	public void setRange(int start, int end) {
		setMinValue(start);
		setMaxValue(end);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	public int getCurrent() {
		return getValue();
	}
}
