/*
 * When the repeat dialog is confirmed, commits the scratch weekdays gathered by the day-choice
 * listener into the edited alarm, then rewrites the weekday label from the committed days.
 */
package com.valbelix.xueba.ui.tools;

import android.content.DialogInterface;

class AlarmOptionRepeatDialogListener implements
        DialogInterface.OnClickListener {
    final AlarmOptionActivity activity;

    AlarmOptionRepeatDialogListener(AlarmOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Copying comes first, so the label shows the new days rather than the alarm's previous
        // ones.
        activity.editingAlarm.daysOfWeek.copyFrom(activity.weekdays);
        activity.weekdayContent.setText(activity.editingAlarm.daysOfWeek
                .describe(activity, true));
    }
}
