/*
 * Persists the audio switch: each toggle writes the new checked value under the
 * boolean_notification_audio key, using the PreferenceHelper instance for the owning
 * NotificationActivity.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.view.SwitchButton;

class NotifAudioSwitchListener implements SwitchButton.OnCheckedChangeListener {
    final NotificationActivity activity;

    NotifAudioSwitchListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(SwitchButton switchView, boolean isChecked) {
        PreferenceHelper.getInstance(activity).putBoolean("boolean_notification_audio", isChecked);
    }

}
