/*
 * Collects each weekday tick in the multi-choice dialog into the activity's scratch weekdays set;
 * the alarm being edited is untouched until the repeat dialog is confirmed.
 */
package com.valbelix.xueba.ui.tools;

import android.content.DialogInterface;

class AlarmOptionDayChoiceListener implements
        DialogInterface.OnMultiChoiceClickListener {
    final AlarmOptionActivity activity;

    AlarmOptionDayChoiceListener(AlarmOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the row index in the dialog and is used directly as the bit position.
        activity.weekdays.setBit(which, isChecked);
    }
}
