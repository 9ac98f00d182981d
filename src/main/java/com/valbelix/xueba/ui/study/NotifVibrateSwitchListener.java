/*
 * Persists the vibrate switch: each toggle writes the new checked value under the
 * boolean_notification_vibrate key, using the PreferenceHelper instance for the owning
 * NotificationActivity.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.view.SwitchButton;

class NotifVibrateSwitchListener implements SwitchButton.OnCheckedChangeListener {
    final NotificationActivity activity;

    NotifVibrateSwitchListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(SwitchButton switchView, boolean isChecked) {
        PreferenceHelper.getInstance(activity).putBoolean("boolean_notification_vibrate", isChecked);
    }

}
