/*
 * Handles a fired alarm broadcast for the Alarm in the "extra_alarm" extra. The AppStatus value
 * decides whether the alarm only reschedules or rings, and alarmType then picks the service,
 * activity, local broadcast, notification and new status. Every path past the entry guard calls
 * AlarmScheduler.refreshAlarms, and a non-idle phone call diverts the alarm before any state is
 * written.
 */
package com.valbelix.xueba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.StudyUtils;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.service.AlarmService;
import com.valbelix.xueba.ui.study.NotifActivity;
import com.valbelix.xueba.ui.tools.GetUpAlarmingActivity;
import com.valbelix.xueba.ui.tools.SleepAlarmingActivity;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.NotificationHelper;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("AlarmReceiver", "==========onReceive===========");
		// AlarmWakeUpReceiver checks and sets this same static flag. It is raised only while
		// cancelWakeupAlarm runs. While it is true, this receiver does nothing, not even
		// refreshing alarms.
		if(AppUtils.enabled){
			return;
		}
		
		AppUtils.enabled = true;
		AlarmScheduler.cancelWakeupAlarm(context);
		AppUtils.enabled = false;
		
		Logger.log("AlarmReceiver", "action:" + intent.getAction());
		
		int status = AppStatus.getStatus(context);
		Logger.log("AlarmReceiver", "status:" + status);
		// Statuses 5, 8 and 10 are the values this method stores below for types 1, 2 and 3. An
		// alarm that arrives while one of them is current therefore only reschedules and does not
		// ring a second time. Statuses 3, 6 and 12 are skipped the same way.
		if(status == 8
				|| status == 6
				|| status == 10
				|| status == 5
				|| status == 3
				|| status == 12
				|| status == 5){
			AlarmScheduler.refreshAlarms(context);
			return;
		}
		
		Alarm alarm = (Alarm) IntentExtras.getParcelable(intent, "extra_alarm", Alarm.CREATOR);
		//取对应的Alarm，若没有取到，则刷新闹钟，然后直接返回
		if(alarm == null){
			AlarmScheduler.refreshAlarms(context);
			return;
		}
		
		Logger.log("AlarmReceiver", "alarm:" + alarm.formatTime());
		
		// An alarm with no repeat days is disabled before refreshAlarms runs, so the refresh sees
		// it as disabled. Repeating alarms stay enabled.
		AlarmScheduler.clearSnoozeIfMatches(context, alarm.alarmId);
		if(!alarm.daysOfWeek.hasAnyDay()){
			AlarmScheduler.setAlarmEnabledById(context, alarm.alarmId, false);
		}
		AlarmScheduler.refreshAlarms(context);
		
		// Without a valid session, a type 1 alarm returns after rescheduling. It gets no ringing,
		// no status change and no stored id.
		if(alarm.alarmType == 1){
			AccountManager accountManager = AccountManager.getInstance(context);
			if(!accountManager.isSessionValid()){
				return;
			}
		}
		
		//通话中则推迟闹钟
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int callState = telephonyManager.getCallState();
		// Any state other than CALL_STATE_IDLE returns before the status, the stored id or the
		// close-dialogs broadcast are touched. Type 1 is postponed ten minutes and type 3 five
		// minutes. Type 2 only posts a notification, and any other type opens NotifActivity.
		if(callState != TelephonyManager.CALL_STATE_IDLE){
			Logger.log("AlarmReceiver", callState);
			if(alarm.alarmType == 1){
				StudyUtils.postponeAlarmTenMinutes(context, alarm);
			}else if(alarm.alarmType == 2){
				NotificationHelper.showGetUpTime(context);
			}else if(alarm.alarmType == 3){
				StudyUtils.postponeAlarmFiveMinutes(context, alarm);
			}else{
				startNotifActivity(context, alarm);
			}
			return;
		}
		
		//清除掉状态栏
		Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.sendBroadcast(closeIntent);
		
		// This id is stored for every type, including types the switch ignores.
		PreferenceHelper.getInstance(context).putInt("pref_alarm_tmp_id", alarm.alarmId);
		
		// Types other than 1, 2 and 3 do not ring here, though their snooze and enabled state were
		// already handled above.
		switch (alarm.alarmType) {
		case 1:
			AppStatus.setStatus(context, 5);
			
			// Set before the alarm is handed to the service and the activity, so both receive the
			// ring stream.
			alarm.audioStreamType = AudioManager.STREAM_RING;
			AlarmService.start(context, alarm);
			Intent sleepIntent = new Intent(context, SleepAlarmingActivity.class);
			sleepIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			IntentExtras.putParcelable(sleepIntent, "extra_alarm", alarm);
			context.startActivity(sleepIntent);
			
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.valbelix.xueba.action.br.SLEEP_NOTIF"));
			
			NotificationHelper.showSleepCountdown(context, alarm, 30);
			break;
		case 2:
			// setPackage makes the service intent explicit, which Android requires for
			// startService from API 21 onward.
			AppStatus.setStatus(context, 8);
			
			Intent alertIntent = new Intent("com.valbelix.xueba.action.GETUP_ALARM_ALERT");
			alertIntent.setPackage(context.getPackageName());
			IntentExtras.putParcelable(alertIntent, "extra_alarm", alarm);
			context.startService(alertIntent);
			
			Intent alarmingIntent = new Intent(context, GetUpAlarmingActivity.class);
			alarmingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			IntentExtras.putParcelable(alarmingIntent, "extra_alarm", alarm);
			context.startActivity(alarmingIntent);
			
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.valbelix.xueba.action.br.GETUP_NOTIF"));
			
			NotificationHelper.showGetUpAlarming(context, alarm);
			break;
		case 3:
			AppStatus.setStatus(context, 10);
			AlarmService.start(context, alarm);
			
			startNotifActivity(context, alarm);
			
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.valbelix.xueba.action.br.STUDY_NOTIF"));
			
			NotificationHelper.showStudyReminder(context, alarm);
			break;
		default:
			break;
		}
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity. This
	 * method serves type 3 alarms and, during a call, unlisted types.
	 */
	public void startNotifActivity(Context context, Alarm alarm){
		Intent intent = new Intent(context, NotifActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentExtras.putParcelable(intent, "extra_alarm", alarm);
		context.startActivity(intent);
	}

}
