/*
 * Sets ringtone use on the edited alarm from the second switch, then asks the activity to redraw
 * the ringtone text, passing false to updateRingtoneText.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.view.SwitchButton;

class AlarmOptionSecondSwitchListener implements SwitchButton.OnCheckedChangeListener {
    final AlarmOptionActivity activity;

    AlarmOptionSecondSwitchListener(AlarmOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean checked) {
        activity.editingAlarm.ringtoneEnabled = checked;
        activity.updateRingtoneText(false);
    }
}
