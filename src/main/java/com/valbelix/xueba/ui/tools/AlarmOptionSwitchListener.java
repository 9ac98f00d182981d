/*
 * Copies the switch's checked state into the snooze flag of the alarm being edited. No save
 * happens here; the change lives only on the in-memory alarm.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.view.SwitchButton;

class AlarmOptionSwitchListener implements SwitchButton.OnCheckedChangeListener {
    final AlarmOptionActivity activity;

    AlarmOptionSwitchListener(AlarmOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(SwitchButton button, boolean isChecked) {
        this.activity.editingAlarm.snoozeEnabled = isChecked;
    }
}
