/*
 * Polls study-mode state while AppStatus is 6 and also starts or stops that polling. onReceive
 * stops detection when the status differs, no MonitorTask is stored, or a task whose type is not 4
 * is past its endTime. Otherwise, when no call is in progress, it runs AppMonitor.checkStudyMode
 * for task types 1, 2 and 4, and for type 4 also shows the studying notification. startDetection
 * and stopDetection toggle CheckProcessService on SDK above 20, or a half-second repeating
 * RECEIVER_STUDY alarm broadcast on older devices.
 */
package com.valbelix.xueba.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.AppMonitor;
import com.valbelix.xueba.service.CheckProcessService;

public class StudyDetectReceiver extends BroadcastReceiver {
	

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null) {
			if(AppStatus.getStatus(context) != 6) {
				stopDetection(context);
				return;
			}
			MonitorTask task = AppUtils.getMonitorTask(context);
			if(task == null) {
				// 未获取到监控任务
				Logger.debug("MonitorReceiver", "task = null");
				stopDetection(context);
			} else {
				// This is seconds since the epoch, so task.endTime is compared in seconds: with
				// endTime 1000, a tick at 1000 still checks and a tick at 1001 stops.
				int time = (int) (System.currentTimeMillis()/1000);
				// Type 4 tasks never time out here; they run until the status or the stored task
				// changes.
				if(task.type != 4
						&& time > task.endTime) {
					// 超时
					Logger.debug("MonitorReceiver", "time out");
					stopDetection(context);
				} else {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// During a ringing or active call the check is skipped, but polling goes on.
					if(tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
						// 任务有效，检测状态
						switch(task.type){
						// Types other than 1, 2 and 4 match no case, so nothing is checked and
						// polling continues.
						case 1:
						case 2:
							AppMonitor.checkStudyMode(context);
							break;
						case 4:
							AppMonitor.checkStudyMode(context);
							NotificationHelper.showStudyingNotification(context);
							break;
						}
					}
				}
			}
		} else {
			// A null intent stops detection, just as an invalid task does.
			stopDetection(context);
		}
	}
	
	/**
	 * 开始检测
	 */
	public static void startDetection(Context context){
		if(Build.VERSION.SDK_INT > 20) {
			Intent startIntent = new Intent(context, CheckProcessService.class);
			startIntent.putExtra("switch", "start_check_service");
			context.startService(startIntent);
		} else {
			// RTC uses wall-clock time and does not wake the device; the first broadcast comes 250
			// ms from now, then one every 500 ms.
			long systemTime = System.currentTimeMillis();
			Intent intent = new Intent("com.valbelix.xueba.action.br.RECEIVER_STUDY");
			intent.setPackage(context.getPackageName());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// 半秒进行一次轮询
			alarmManager.setRepeating(AlarmManager.RTC, systemTime + 250, 500, pendingIntent);
		}
	}
	
	/**
	 * 停止检测
	 */
	public static void stopDetection(Context context){
		if(Build.VERSION.SDK_INT > 20) {
			Intent startIntent = new Intent(context, CheckProcessService.class);
			startIntent.putExtra("switch", "stop_check_service");
			context.startService(startIntent);
		} else {
			Intent intent = new Intent("com.valbelix.xueba.action.br.RECEIVER_STUDY");
			intent.setPackage(context.getPackageName());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}
}
