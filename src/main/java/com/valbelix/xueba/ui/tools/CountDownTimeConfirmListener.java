/*
 * Confirms the time dialog by writing the picker's hour and minute into the activity's time field
 * as HH:mm, then closing the dialog.
 */
package com.valbelix.xueba.ui.tools;

import android.app.Dialog;
import android.view.View;

import com.valbelix.common.lib.numberpicker.TimePicker;

class CountDownTimeConfirmListener implements View.OnClickListener {
    final CountDownOptionActivity activity;
    final Dialog dialog;
    final TimePicker picker;

    CountDownTimeConfirmListener(CountDownOptionActivity activity,
            TimePicker picker, Dialog dialog) {
        this.activity = activity;
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Focus is taken from whichever picker child holds it before the hour and minute are read.
        View currentFocus = picker.getFocusedChild();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        // Both parts are zero-padded to two digits, so hour 7 and minute 5 give 07:05.
        activity.timeText.setText(String.format("%02d",
                picker.getCurrentHour())
                + ":"
                + String.format("%02d", picker.getCurrentMinute()));
        dialog.dismiss();
    }
}
