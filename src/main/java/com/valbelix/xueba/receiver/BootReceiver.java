/*
 * Reacts to boot, shutdown and connectivity broadcasts. Every action except shutdown re-registers
 * push. Boot also restores the AppStatus state, and connectivity starts data updates. SetAlarmTask
 * then starts for every action, and the monitor starts unless the status is 3, 6, 12 or 13. On
 * boot, restoreAlarmState runs before that check, so a status-3 boot outside its window becomes 1
 * and the monitor starts.
 */
package com.valbelix.xueba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.config.PushHelper;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.QZoneFailedService;
import com.valbelix.xueba.service.StudyDetectService;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.task.SetAlarmTask;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.NotificationHelper;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.log("BootReceiver", action);

		if (!Intent.ACTION_SHUTDOWN.equals(action)) {
			PushHelper.registerPush(context);
		}

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			AlarmScheduler.setSnooze(context, -1, -1L);
			AlarmScheduler.disableExpiredAlarms(context);
			
			restoreAlarmState(context);
		}else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
			UpdateDataService.startAudioUpdate(context, false);
			UpdateDataService.startShareCardUpdate(context);
		}

		SetAlarmTask.start(context);

        int status = AppStatus.getStatus(context);
        if (status != 3 && status != 6
                && status != 12 && status != 13) {
            MonitorService.requestStart(context);
        }
	}
	
	public void restoreAlarmState(Context context){
		switch (AppStatus.getStatus(context)) {
		case 3:
			long now = System.currentTimeMillis();
			// A missing saved time defaults to the current time, which always lies inside the
			// window. In that case the stored alarm id decides the outcome.
			long father = PreferenceHelper.getInstance(context).getLong("start_sleep_time_mill", System.currentTimeMillis());
			// The window runs from 86,400,000 ms before the saved time to 7,200,000 ms after it.
			// For example, a boot 3 hours after the saved time falls outside, resets the status to
			// 1 and shows the success notification.
			if(now >= father - 24 * 3600 * 1000 && now <= father + 2 * 3600 * 1000 ){
				int id = PreferenceHelper.getInstance(context).getInt("alarm_id", -1);
				if(id == -1){
					AppStatus.setStatus(context, 1);
					break;
				}
				
				Alarm alarm = DaoProvider.getCircleStore(context).getAlarm(id);
				if(alarm == null){
					AppStatus.setStatus(context, 1);
					break;
				}
				
				Intent intent = new Intent("com.valbelix.xueba.action.DETECT_START");
				intent.setPackage(context.getPackageName());
				IntentExtras.putParcelable(intent, "extra_alarm", alarm);
				context.startService(intent);
			}else{
				AppStatus.setStatus(context, 1);
				NotificationHelper.showSleepSuccess(context);
			}
			break;
		case 6:
			MonitorTask task = AppUtils.getMonitorTask(context);
			if(task != null){
				int time = (int) (ToastHelper.getCurrentMillis() / 1000);
				// Both bounds are exclusive, with startTime shifted back by 86400. finished is
				// reset before the detect service restarts the task.
				if(time > task.startTime - 86400 && time < task.endTime){
					task.finished = false;
					StudyDetectService.start(context, task);
				}else{
					AppStatus.setStatus(context, 1);
				}
			}else{
				AppStatus.setStatus(context, 1);
			}
			break;
		case 12:
			QZoneFailedService.notifyFailed(context);
			break;
		// Any status not listed, including 5, 8 and 10 that AlarmReceiver sets, is reset to 1.
		default:
			AppStatus.setStatus(context, 1);
			break;
		}
	}

}
