package com.valbelix.xueba.ui;

import android.view.View;
import android.widget.EditText;

import com.valbelix.common.lib.numberpicker.NumberPicker;
import com.valbelix.lib.util.PreferenceHelper;

import java.text.DecimalFormat;

/**
 * OK in NotifSettingActivity's time dialog: stores the picked time as "notif_time_hour" and
 * "notif_time_minute", shows it and closes the dialog.
 */
class PickTimeConfirmListener implements View.OnClickListener {
	private final NotifSettingActivity activity;
	private final EditText hourEdit;
	private final EditText minuteEdit;
	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;

	PickTimeConfirmListener(NotifSettingActivity activity, EditText hourEdit, EditText minuteEdit,
			NumberPicker hourPicker, NumberPicker minutePicker) {
		this.activity = activity;
		this.hourEdit = hourEdit;
		this.minuteEdit = minuteEdit;
		this.hourPicker = hourPicker;
		this.minutePicker = minutePicker;
	}

	@Override
	public void onClick(View v) {
		// Losing focus commits a value still being typed into a picker field.
		hourEdit.clearFocus();
		minuteEdit.clearFocus();
		int hour = hourPicker.getValue();
		int minute = minutePicker.getValue();
		PreferenceHelper.getInstance(activity).put("notif_time_hour", hour);
		PreferenceHelper.getInstance(activity).put("notif_time_minute", minute);
		DecimalFormat twoDigits = new DecimalFormat("00");
		activity.timeView.setText(twoDigits.format(hour) + ":" + twoDigits.format(minute));
		activity.pickerDialog.dismiss();
	}
}
