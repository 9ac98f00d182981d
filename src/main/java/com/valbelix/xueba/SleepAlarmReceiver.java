/*
 * Dispatches alarm broadcasts by their action string. The timeout and call actions pass the
 * parcelled alarm to StudyUtils.startSleepMode, while the kill and cancel-snooze actions reset the
 * snooze. The alert action runs the full ring path: it checks the app status, the signed-in user,
 * the call state and the alarm's age, then sets status 5, stores the alarm id, starts AlarmService
 * and SleepAlarmingActivity, and posts an ongoing notification. Whenever the 'intent_alarm' extra
 * is missing, the receiver refreshes the schedule and stops.
 */
package com.valbelix.xueba;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.StudyUtils;
import com.valbelix.xueba.util.AlarmAlertHelper;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.service.AlarmService;
import com.valbelix.xueba.ui.tools.SleepAlarmingActivity;
import com.valbelix.lib.util.PreferenceHelper;

public class SleepAlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		final String action = intent.getAction();
		/*定时器到时间*/
		if("com.valbelix.xueba.action.ALARM_TIMEOUT".equals(action)){
			Alarm alarm = intent.getParcelableExtra("intent_alarm");
			// Without an alarm nothing can be started, so the schedule is refreshed and the
			// broadcast ends here.
			if(null == alarm) {
				AlarmScheduler.refreshAlarms(context);
				return;
			}
			StudyUtils.startSleepMode(context, alarm);
		/*暂停闹钟响铃*/
		}else if("com.valbelix.xueba.action.ALARM_KILL".equals(action)){
			// Both snooze arguments are set to -1, the same call the cancel-snooze branch makes.
			// Kill additionally cancels the alert alarm.
			AlarmScheduler.setSnooze(context, -1, -1);
			AlarmScheduler.cancelAlertAlarm(context);
		/*暂停闹钟提示*/
		}else if("com.valbelix.xueba.action.ALARM_CANCEL_SNOOZE".equals(action)){
			AlarmScheduler.setSnooze(context, -1, -1);
		}else if("com.valbelix.xueba.action.ALARM_CALL".equals(action)) {
			Alarm alarm = intent.getParcelableExtra("intent_alarm");
			if(null == alarm) {
				AlarmScheduler.refreshAlarms(context);
				return;
			}
			StudyUtils.startSleepMode(context, alarm);
		}else if("com.valbelix.xueba.action.ALARM_ALERT".equals(action)){
			
			// A status of 5 or 3 drops this alert, but the schedule is still refreshed first.
			int alarm_state = AppStatus.getStatus(context);
			/*正在打卡，不再监听其他闹钟*/
			if(alarm_state == 5 || alarm_state == 3) {
				AlarmScheduler.refreshAlarms(context);
				return;
			}
			/*未登录*/
			if(AccountManager.getInstance(context).getUser() == null) {
				// With no user, the receiver returns without refreshing, unlike the other early
				// exits in this branch.
				return;
			}
			
			final Alarm alarm = intent.getParcelableExtra("intent_alarm");
			if(null == alarm) {
				AlarmScheduler.refreshAlarms(context);
				return;
			}
			/*检查通话状态*/
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int currentState = telephonyManager.getCallState();
			// Every non-idle call state, including unknown values, hands the alarm to startSleepMode.
			// The dismiss and reschedule steps below are then skipped.
			switch(currentState) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
			default:
				StudyUtils.startSleepMode(context, alarm);
				return;
			}
			// Reached only in the idle call state.
			AlarmScheduler.clearSnoozeIfMatches(context, alarm.alarmId);
			
			if (!alarm.daysOfWeek.hasAnyDay()){
				/*非周期闹钟，取消闹钟*/
				AlarmScheduler.setAlarmEnabledById(context, alarm.alarmId, false);
			}else{
				/*周期闹钟，设置下一次闹钟*/
				AlarmScheduler.refreshAlarms(context);
			}
			/*超过30分钟的闹钟不再处理*/
			if(System.currentTimeMillis() > alarm.alarmTime + 30*60*1000) {
				// An alarm more than 30 minutes (1,800,000 ms) late stops here, after the
				// enable/refresh step has already run. For example, alarmTime 10:00 with now 10:31
				// returns, while now 10:29 continues.
				return;
			}
			
			/*关闭通知栏*/
			AlarmAlertHelper.collapseStatusBar(context);
			/*关闭系统alertDialog*/

			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			
			// Status 5 is one of the values that makes a later ALARM_ALERT return early, so
			// another alert cannot re-enter this path while it stays set.
			AppStatus.setStatus(context, 5);
			/*缓存闹钟id*/
			PreferenceHelper.getInstance(context).put("pref_alarm_tmp_id", alarm.alarmId);
			
			// 开启锁定service
			AlarmService.start(context, alarm);
			/*开启锁屏*/
			Intent activityIntent = new Intent(context, SleepAlarmingActivity.class);
			// NEW_TASK is required because the activity is started from a receiver context rather
			// than from an activity.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activityIntent.putExtra("intent_alarm", alarm);
			context.startActivity(activityIntent);
			
			context.sendBroadcast(new Intent("com.valbelix.xueba.receiver.SLEEP_ALARM"));
			
			/*状态栏提示*/
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent1 = new Intent(context, SleepAlarmingActivity.class);
			intent1.putExtra("intent_alarm", alarm);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
			// replaces its alarm extra with this alarm.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification(R.drawable.stat_notify_alarm, "", 0);
			notification.setLatestEventInfo(context, context.getString(R.string.app_name), "30秒后锁定手机", pendingIntent);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// The fixed id 1000 makes each new alert replace the earlier notification instead of
			// adding another one.
			notificationManager.notify(1000, notification);
		}
	}

}
