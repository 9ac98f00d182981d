/*
 * Receives a picked hour and minute and rejects a zero duration with a toast. Otherwise it stores
 * the total as minutes on the edited alarm and refreshes the shown text.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.util.DialogUtils;

class AlarmOptionTimeListener implements DialogUtils.TimePickListener {
    final AlarmOptionActivity activity;

    AlarmOptionTimeListener(AlarmOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSelected(int hour, int minute) {
        if (hour == 0 && minute == 0) {
            ToastHelper.showToast(this.activity, "学习时间不能为0");
            return;
        }
        // The stored value is total minutes; for example 1 hour 30 minutes becomes 90.
        this.activity.editingAlarm.studyTime = (hour * 60) + minute;
        this.activity.updateStudyTimeText();
    }
}
