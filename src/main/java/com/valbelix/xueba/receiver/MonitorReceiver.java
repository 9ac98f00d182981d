/*
 * Runs the monitored-app check on each tick and can also schedule or stop those ticks. On SDK
 * above 20, startMonitoring and stopMonitoring send a "switch" extra to CheckMonitorService. On
 * older devices they set or cancel a repeating AlarmManager broadcast of the MONITOR action. Each
 * received broadcast asks MonitorManager to check, unless AppStatus is 3, 6, 12 or 13.
 */
package com.valbelix.xueba.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.valbelix.xueba.config.MonitorManager;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.service.CheckMonitorService;

public class MonitorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int status = AppStatus.getStatus(context);
		if(status != 3
				&& status != 6
				&& status != 12
				&& status != 13){
			// The intent is not read; everything this tick depends on comes from AppStatus and
			// MonitorManager.
			MonitorManager.getInstance(context).checkMonitoredApp(context);
		}
	}
	
	public static void startMonitoring(Context context){
		if(Build.VERSION.SDK_INT > 20) {
			Intent startIntent = new Intent(context, CheckMonitorService.class);
			startIntent.putExtra("switch", "start_check_service");
			context.startService(startIntent);
		} else {
			// ELAPSED_REALTIME counts time since boot but does not wake the device; the first tick
			// comes 500 ms from now, then one every 1000 ms.
			long systemTime = SystemClock.elapsedRealtime();  
	        Intent intent = new Intent("com.valbelix.xueba.action.br.MONITOR");
	        intent.setPackage(context.getPackageName());
	        // stopMonitoring builds the same action, package and request code 0, so its
	        // PendingIntent matches this one and cancel removes the alarm.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
	        // 1秒进行一次轮询
	        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, systemTime + 500, 1000, pendingIntent);  
		}
	}
	
	public static void stopMonitoring(Context context){
		if(Build.VERSION.SDK_INT > 20) {
			Intent startIntent = new Intent(context, CheckMonitorService.class);
			startIntent.putExtra("switch", "stop_check_service");
			context.startService(startIntent);
		} else {
			Intent intent = new Intent("com.valbelix.xueba.action.br.MONITOR");
			intent.setPackage(context.getPackageName());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}
}
