/*
 * Confirms the date dialog by reading the year, month and day pickers, building a Date from them
 * and showing it formatted in the activity's date field. The dialog closes whether or not the date
 * could be built.
 */
package com.valbelix.xueba.ui.tools;

import android.app.Dialog;
import android.view.View;

import com.valbelix.common.lib.numberpicker.NumberPicker;
import com.valbelix.xueba.util.DateUtils2;

import java.text.ParseException;
import java.util.Date;

class CountDownDateConfirmListener implements View.OnClickListener {
    final CountDownOptionActivity activity;
    final NumberPicker yearPicker;
    final NumberPicker monthPicker;
    final NumberPicker dayPicker;
    final Dialog dialog;

    CountDownDateConfirmListener(CountDownOptionActivity activity,
            NumberPicker yearPicker, NumberPicker monthPicker,
            NumberPicker dayPicker, Dialog dialog) {
        this.activity = activity;
        this.yearPicker = yearPicker;
        this.monthPicker = monthPicker;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        try {
            // The raw picker values go to buildDate as they are, without the 1900 year offset that
            // the day-range listener applies.
            Date date = DateUtils2.buildDate(yearPicker.getValue(),
                    monthPicker.getValue(),
                    dayPicker.getValue());
            activity.dateText
                    .setText(DateUtils2.formatDate(date));
        } catch (ParseException e) {
            // On a ParseException the date text keeps its previous value; only the stack trace is
            // printed.
            e.printStackTrace();
        } finally {
            // The dismiss call sits in finally, so the dialog closes on both success and a parse
            // failure.
            dialog.dismiss();
        }
    }
}
