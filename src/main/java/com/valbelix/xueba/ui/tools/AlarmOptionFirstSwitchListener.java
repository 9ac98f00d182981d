/*
 * Writes the first switch's state straight into the edited alarm's studyRude flag, and the value
 * lives only in the in-memory alarm the activity holds.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.view.SwitchButton;

class AlarmOptionFirstSwitchListener implements SwitchButton.OnCheckedChangeListener {
    final AlarmOptionActivity activity;

    AlarmOptionFirstSwitchListener(AlarmOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean checked) {
        activity.editingAlarm.studyRude = checked;
    }
}
