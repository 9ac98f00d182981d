/*
 * Turns the picked time into seconds, saves it as int_monitor_time, mirrors it into
 * MonitorManager.monitorDuration, clears the last check and redraws the time label.
 */
package com.valbelix.xueba.ui.monitor;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.config.MonitorManager;
import com.valbelix.xueba.util.DialogUtils;

class TimeDialogCallback implements DialogUtils.TimePickListener{
	final MonitorSettingActivity activity;

	TimeDialogCallback(MonitorSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTimeSelected(int hourOfDay, int minute) {
		// For example, 1 hour 30 minutes gives (60 + 30) * 60 = 5400 seconds.
		int time = (hourOfDay * 60 + minute) * 60;
		PreferenceHelper.getInstance(activity).putInt("int_monitor_time", time);
		PreferenceHelper.getInstance(activity).remove("long_time_monitor_check");
		MonitorManager.getInstance(activity).monitorDuration = time;
		MonitorManager.getInstance(activity).lastCheckTime = 0L;
		activity.refreshTime();
	}
}
