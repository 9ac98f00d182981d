/*
 * Polls the foreground app while AppStatus is 12 or 13 and opens a failure screen when that app is
 * not allowed. startDetection and stopDetection either toggle CheckQzoneFaildService through a
 * "switch" extra on SDK above 20, or set and cancel a one-second repeating QZONE_DETECT alarm
 * broadcast on older devices. Any other status makes onReceive call stopDetection, so polling ends
 * once the status moves on. Status 12 opens StudyFailedActivity; status 13 loads the alarm saved
 * under "alarm_id" and opens SleepFailedActivity with it.
 */
package com.valbelix.xueba.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.config.MonitorManager;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.AppMonitor;
import com.valbelix.xueba.service.CheckQzoneFaildService;
import com.valbelix.xueba.ui.study.StudyFailedActivity;
import com.valbelix.xueba.ui.tools.SleepFailedActivity;

public class QZoneFailedReceiver extends BroadcastReceiver {
	/**
	 * Entries 1 and 3 of MonitorManager.SOCIAL_APPS are allowed in addition to the white list. The
	 * array needs at least four entries, or class initialisation fails.
	 */
	private static final String exemptPackageOne = MonitorManager.SOCIAL_APPS[1];
	private static final String exemptPackageTwo = MonitorManager.SOCIAL_APPS[3];

	private boolean started = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		int status = AppStatus.getStatus(context);
		if(status == 13
				|| status == 12) {
			// A null or empty package name skips this tick without launching anything.
			String packName = AppMonitor.getForegroundPackage(context);
			if(!TextUtils.isEmpty(packName)) {
				Log.e("onReceive", packName);
				// The white list is read again on every tick, so changes to it take effect on the
				// next poll.
				if(!exemptPackageOne.equals(packName)
						&& !exemptPackageTwo.equals(packName)
						&& !AppMonitor.getWhiteList(context, false).contains(packName)){
					// 前台应用不在白名单中，进入失败页面
					Log.e("onReceive", "start activity");
					// Nothing on this path stops detection, so the screen is started again on each
					// tick while a disallowed app stays in front.
					if(status == 12) {
						Intent failedIntent = new Intent(context, StudyFailedActivity.class);
						failedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(failedIntent);
					} else if(status == 13) {
						// -1 means no alarm id is stored; in that case, or when the store has no
						// such alarm, nothing is opened.
						int alarmId = PreferenceHelper.getInstance(context).getInt("alarm_id", -1);
						if(alarmId != -1) {
							Alarm alarm = DaoProvider.getCircleStore(context).getAlarm(alarmId);
							if(alarm != null) {
								Intent failedIntent = new Intent(context, SleepFailedActivity.class);
								failedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								IntentExtras.putParcelable(failedIntent, "extra_alarm", alarm);
								context.startActivity(failedIntent);
							}
						}
					}
				}
			}
		} else {
			// With any status other than 12 or 13, the poll shuts itself down.
			stopDetection(context);
		}
	}
	
	/**
	 * 开始检测
	 */
	public static void startDetection(Context context){
		if(Build.VERSION.SDK_INT > 20) {
			Intent startIntent = new Intent(context, CheckQzoneFaildService.class);
			startIntent.putExtra("switch", "start_check_service");
			context.startService(startIntent);
		} else {
			// The first broadcast comes 1000 ms after now on the elapsed clock, then one every
			// 1000 ms; the alarm does not wake the device.
			long systemTime = SystemClock.elapsedRealtime();  
	        Intent intent = new Intent("com.valbelix.xueba.action.br.QZONE_DETECT");
			intent.setPackage(context.getPackageName());
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
	        // 1秒进行一次轮询
	        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, systemTime + 1000, 1000, pendingIntent);  
		}
	}
	
	/**
	 * 停止检测
	 */
	public static void stopDetection(Context context){
		if(Build.VERSION.SDK_INT > 20) {
			Intent startIntent = new Intent(context, CheckQzoneFaildService.class);
			startIntent.putExtra("switch", "stop_check_service");
			context.startService(startIntent);
		} else {
			Intent intent = new Intent("com.valbelix.xueba.action.br.QZONE_DETECT");
			intent.setPackage(context.getPackageName());
			// The same action, package and request code as in startDetection make this
			// PendingIntent match, so cancel removes that alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}

	}
}
