/*
 * On confirmation, deletes the alarm being edited through the scheduler, using its alarmId, and
 * then closes the editor screen.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.DialogUtils;

class AlarmOptionDeleteConfirmListener implements DialogUtils.ConfirmListener {
    final AlarmOptionActivity activity;

    AlarmOptionDeleteConfirmListener(AlarmOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        AlarmScheduler.deleteAlarm(activity, activity.editingAlarm.alarmId);
        activity.finish();
    }

    /**
     * Cancelling keeps the editor open and leaves the alarm as it was.
     */
    @Override
    public void onCancel() {

    }
}
