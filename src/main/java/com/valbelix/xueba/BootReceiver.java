/*
 * Restores scheduled work after boot and starts syncing on connectivity changes, but only while
 * the account session is valid. After boot it resets the snooze, re-arms the daily notification
 * and the alarms, and starts the countdown service. It then resumes work saved before shutdown
 * according to app status: status 6 resumes a study countdown, status 3 resumes sleep alarm
 * detection, and either falls back to status 1 when its saved data has expired or is missing.
 */
package com.valbelix.xueba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.db.DatabaseHelper;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.NotificationHelper;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!AccountManager.getInstance(context).isSessionValid()) return;
		
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// Both snooze arguments are -1.
			AlarmScheduler.setSnooze(context, -1, -1L);
			NotifReceiver.scheduleDailyNotif(context);
			AlarmScheduler.refreshAlarms(context);
			
			AlarmScheduler.initAlarms(context);
			// Implicit intent matched by action, the same one CountDownService checks for.
			context.startService(new Intent("com.valbelix.xueba.action.COUNT_DOWN_START"));
			
			
			int state = AppStatus.getStatus(context);
			// study_end_time is in epoch seconds, so now() is converted from milliseconds; with
			// end 10000 and now 9400, a 600-second countdown is shown and the study end is
			// rescheduled, otherwise the status returns to 1.
			if (state == 6) {
				int startTime = PreferenceHelper.getInstance(context).getInt(
						"study_end_time", 0);
				int currentTime = (int) (ToastHelper.now() / 1000L);
				if(currentTime <= startTime) {
					NotificationHelper.showStudyCountdown(context, startTime - currentTime);
					AlarmScheduler.scheduleStudyEnd(context);

					// 启动检测服务
					context.startService(new Intent("com.valbelix.xueba.service.DETECT_START"));
				} else {
					AppStatus.setStatus(context, 1);
				}
			} else if(state == 3) {
				// If no start time is stored, the current time is used, so the sleep counts as
				// just started.
				long startTime = PreferenceHelper.getInstance(context).getLong("start_sleep_time_mill", System.currentTimeMillis());
				// 开始睡眠超过了两个小时，返回空闲状态
				if(System.currentTimeMillis() > startTime + 7200000L) {
					AppStatus.setStatus(context, 1);
					NotificationHelper.cancelMainNotification(context);
				} else {
					// 不足2小时时，重新启动闹钟检测服务
					int alarmId = PreferenceHelper.getInstance(context).getInt("alarm_id", -1);
					// A missing alarm id or alarm row resets status to 1 but leaves the main
					// notification in place.
					if(alarmId == -1) {
						AppStatus.setStatus(context, 1);
						return;
					}
					
					Alarm alarm = DatabaseHelper.getInstance(context).getAlarm(alarmId);
					if(alarm == null) {
						AppStatus.setStatus(context, 1);
						return;
					}
					
					// The detection service receives the stored alarm under the key "alarm".
					Intent serviceIntent = new Intent("com.valbelix.xueba.action.DETECT_START");
					serviceIntent.putExtra("alarm", alarm);
					context.startService(serviceIntent);
				}
			}
		} else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			UpdateDataService.startSync(context);
			UpdateDataService.startUpdate(context);
		}
	}

}
