package com.valbelix.xueba.ui;

import android.view.View;
import android.widget.EditText;

import com.valbelix.common.lib.numberpicker.NumberPicker;

/**
 * OK in HomeActivity's study length dialog: takes the picked hours and minutes, shows them on the
 * clock and closes the dialog.
 */
class PickerConfirmListener implements View.OnClickListener {
	private final HomeActivity activity;
	private final EditText inputHour;
	private final EditText inputMinutes;
	private final NumberPicker hourPicker;
	private final NumberPicker minutesPicker;

	PickerConfirmListener(HomeActivity activity, EditText inputHour, EditText inputMinutes,
			NumberPicker hourPicker, NumberPicker minutesPicker) {
		this.activity = activity;
		this.inputHour = inputHour;
		this.inputMinutes = inputMinutes;
		this.hourPicker = hourPicker;
		this.minutesPicker = minutesPicker;
	}

	@Override
	public void onClick(View v) {
		// Losing focus commits a value still being typed into a picker field.
		inputHour.clearFocus();
		inputMinutes.clearFocus();
		activity.hours = hourPicker.getValue();
		activity.minutes = minutesPicker.getValue();
		activity.clock.setTime(activity.hours, activity.minutes);
		activity.pickerDialog.dismiss();
	}
}
