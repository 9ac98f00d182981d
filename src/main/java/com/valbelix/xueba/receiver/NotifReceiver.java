/*
 * Acts on alarm broadcasts that carry an Alarm parcel under "extra_alarm", picking a StudyUtils or
 * NotificationHelper call by action and alarmType. NOTIF_TIMEOUT calls startSleepMode for type 1,
 * or startForcedStudy for type 3 with studyRude. CALL postpones type 1 alarms by ten minutes and
 * type 3 alarms by five. COUNTDOWN shows a notice for type 3 with studyRude while the status is
 * 10, or for type 1 while the status is 5.
 */
package com.valbelix.xueba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.config.StudyUtils;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.IntentExtras;

public class NotifReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug("NotifReceiver", "==========onReceive===========");

		String action = intent.getAction();
		Logger.debug("NotifReceiver", "action:" + action);
		Alarm alarm = (Alarm) IntentExtras.getParcelable(intent, "extra_alarm", Alarm.CREATOR);
		// Without a readable Alarm, every action is ignored.
		if(alarm == null) return;
		if("com.valbelix.xueba.action.br.NOTIF_TIMEOUT".equals(action)) {
			if(alarm.alarmType == 1) {
				StudyUtils.startSleepMode(context, alarm);
			} else if(alarm.alarmType == 3 && alarm.studyRude) {
				StudyUtils.startForcedStudy(context, alarm);
			}
		} else if("com.valbelix.xueba.action.br.CALL".equals(action)) {
			if(alarm.alarmType == 1) {
				StudyUtils.postponeAlarmTenMinutes(context, alarm);
			} else if(alarm.alarmType == 3) {
				StudyUtils.postponeAlarmFiveMinutes(context, alarm);
			}
		} else if("com.valbelix.xueba.action.br.COUNTDOWN".equals(action)) {
			if(alarm.alarmType == 3){
				if(alarm.studyRude && AppStatus.getStatus(context) == 10) {
					// A missing "extra_time" gives 0, which is passed on as is.
					int time = intent.getIntExtra("extra_time", 0);
					NotificationHelper.showStudyTimeUp(context, alarm, time);
				}
			} else if(alarm.alarmType == 1 && AppStatus.getStatus(context) == 5){
				int time = intent.getIntExtra("extra_time", 0);
				NotificationHelper.showSleepCountdown(context, alarm, time);
			}
		}
	}

}
