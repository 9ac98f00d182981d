package com.valbelix.common.lib.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The hour and minute picker of the app's layouts: the platform's TimePicker.
 */
public class TimePicker extends android.widget.TimePicker {

	public TimePicker(Context context) {
		super(context);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
