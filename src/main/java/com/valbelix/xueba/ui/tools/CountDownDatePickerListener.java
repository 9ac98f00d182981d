/*
 * Keeps the day picker's range valid for the chosen year and month. On any picker change it
 * rebuilds that month in a Calendar, sets the day picker's maximum to the month's length and pulls
 * the current day down if it now falls past the end.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.common.lib.numberpicker.NumberPicker;

import java.util.Calendar;

class CountDownDatePickerListener implements
        NumberPicker.NumberPickerChangeListener {
    final CountDownOptionActivity activity;
    final NumberPicker yearPicker;
    final NumberPicker monthPicker;
    final NumberPicker dayPicker;

    CountDownDatePickerListener(CountDownOptionActivity activity,
            NumberPicker yearPicker, NumberPicker monthPicker,
            NumberPicker dayPicker) {
        this.activity = activity;
        this.yearPicker = yearPicker;
        this.monthPicker = monthPicker;
        this.dayPicker = dayPicker;
    }

    @Override
    public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
        Calendar calendar = Calendar.getInstance();
        // Setting the day to 1 first stops the calendar from rolling into the next month; for
        // example, on day 31, choosing February would otherwise land in March.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The year picker holds years counted from 1900, so 124 becomes 2024.
        calendar.set(Calendar.YEAR, yearPicker.getValue() + 1900);
        // The month picker is 1-based, while Calendar months start at 0.
        calendar.set(Calendar.MONTH, monthPicker.getValue() - 1);
        int maxDaysInMonth = calendar
                .getActualMaximum(Calendar.DAY_OF_MONTH);
        dayPicker.setMaxValue(maxDaysInMonth);
        // Clamp the day, so 31 becomes 30 when moving to April and 29 in February of a leap year.
        int day = Math.min(maxDaysInMonth, dayPicker.getValue());
        dayPicker.setValue(day);
    }
}
