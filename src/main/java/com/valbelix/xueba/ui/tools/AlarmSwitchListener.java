package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.view.SwitchButton;

/**
 * A row switch on JianKangOptionActivity: turns that one alarm on or off and re-arms.
 */
class AlarmSwitchListener implements SwitchButton.OnCheckedChangeListener {
	final JianKangOptionActivity activity;
	final Alarm alarm;

	AlarmSwitchListener(JianKangOptionActivity activity, Alarm alarm) {
		this.activity = activity;
		this.alarm = alarm;
	}

	@Override
	public void onCheckedChanged(SwitchButton button, boolean isChecked) {
		alarm.enabled = isChecked;
		AlarmScheduler.setAlarmEnabledById(activity, alarm.alarmId, isChecked);
		AlarmScheduler.refreshAlarms(activity);
	}
}
