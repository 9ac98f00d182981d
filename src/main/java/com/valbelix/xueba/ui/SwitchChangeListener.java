/*
 * Writes the new switch state to preferences on every change. Nothing is scheduled or cancelled
 * here, so any effect on reminders is left to whatever reads "daily_notif_switch".
 */
package com.valbelix.xueba.ui;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.view.SwitchButton;

/**
 * NotifSettingActivity's daily reminder switch, stored as "daily_notif_switch".
 */
class SwitchChangeListener implements SwitchButton.OnCheckedChangeListener {
	private final NotifSettingActivity activity;

	SwitchChangeListener(NotifSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
		PreferenceHelper.getInstance(activity).put("daily_notif_switch", isChecked);
	}
}
