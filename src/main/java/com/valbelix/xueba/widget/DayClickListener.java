package com.valbelix.xueba.widget;

import android.view.View;

/**
 * A tap on one day of a WeekdayPicker turns that day on or off.
 */
class DayClickListener implements View.OnClickListener {
	private final WeekdayPicker picker;
	private final int day;

	DayClickListener(WeekdayPicker picker, int day) {
		this.picker = picker;
		this.day = day;
	}

	@Override
	public void onClick(View v) {
		picker.setDay(day, !picker.schedule.toBooleanArray()[day]);
	}
}
