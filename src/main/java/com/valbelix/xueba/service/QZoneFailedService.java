/*
 * Tracks a locked period marked by app status 12 or 13, driven by three start actions.
 * QZONE_FAILED checks the status, starts detection and stops MonitorService. QZONE_SHARED and
 * QZONE_TIME_OUT end the period: they stop detection, clear the stored deadline, cancel the
 * timeout alarm, set status 1 when it is still 12 or 13, restart the monitor and stop this
 * service. While the service lives, a screen receiver starts detection when the screen turns on
 * and stops it when the screen turns off. The deadline is kept both in the
 * "long_qzone_unlock_time" preference and in an RTC alarm that sends QZONE_TIME_OUT back here.
 */
package com.valbelix.xueba.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.receiver.QZoneFailedReceiver;

public class QZoneFailedService extends BaseService {
	private ScreenReceiver screenReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// On API 17 and below the service runs in the foreground with an empty notification.
		if (Build.VERSION.SDK_INT <= 17) {
			startForeground(1, new Notification());
		}
		// Registered for the whole life of the service and unregistered in onDestroy.
		screenReceiver = new ScreenReceiver();
		screenReceiver.register();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (screenReceiver != null) {
			screenReceiver.unregister();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valbelix.xueba.action.QZONE_FAILED".equals(action)) {
				checkQZoneState();
				MonitorService.requestStop(this);
			} else if ("com.valbelix.xueba.action.QZONE_SHARED".equals(action)) {
				QZoneFailedReceiver.stopDetection(QZoneFailedService.this);
				// Storing -1 means a later status-13 check sees the deadline as passed, since any
				// current time is greater than -1.
				PreferenceHelper.getInstance(this).putLong("long_qzone_unlock_time", -1L);
				cancelTimeout();
				int status = AppStatus.getStatus(this);
				// Only statuses 12 and 13 are reset; any other status is left alone and the
				// monitor is not restarted.
				if (status == 12 || status == 13) {
					AppStatus.setStatus(this, 1);
					MonitorService.requestStart(this);
				}
				stopSelf();
			} else if ("com.valbelix.xueba.action.QZONE_TIME_OUT".equals(action)) {
				QZoneFailedReceiver.stopDetection(QZoneFailedService.this);
				PreferenceHelper.getInstance(this).putLong("long_qzone_unlock_time", -1L);
				// The time-out path differs from the shared path only by this local broadcast,
				// which lets in-app listeners react.
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valbelix.xueba.action.br.QZONE_TIMEOUT")); 
				cancelTimeout();
				int status = AppStatus.getStatus(this);
				if (status == 12 || status == 13) {
					AppStatus.setStatus(this, 1);
					MonitorService.requestStart(this);
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void checkQZoneState() {
		logger.e("=======startQZoneFailed======");
		int status = AppStatus.getStatus(QZoneFailedService.this);
		// Status 12 starts detection with no deadline and no alarm.
		if (status == 12) {
			//检测记录暂停的活动
			logger.e("=======QZoneFailedReceiver.resumeMonitor======");
			QZoneFailedReceiver.startDetection(QZoneFailedService.this);
		} else if (status == 13) {
			long currTime = System.currentTimeMillis();
			// With no stored value the default equals the current time, so the check below is
			// false; detection starts and an alarm is set for now, which leads straight to the
			// time-out path.
			long destTime = PreferenceHelper.getInstance(QZoneFailedService.this).getLong("long_qzone_unlock_time", currTime);
			if (currTime > destTime) {
				stopSelf();
				QZoneFailedReceiver.stopDetection(QZoneFailedService.this);
			} else {
				QZoneFailedReceiver.startDetection(QZoneFailedService.this);
				scheduleTimeout(destTime);
			}
		} else {
			stopSelf();
			QZoneFailedReceiver.stopDetection(QZoneFailedService.this);
		}
	}
	
	class ScreenReceiver extends BroadcastReceiver {
		/**
		 * Guards against double registration and against unregistering a receiver that is not
		 * registered, which throws IllegalArgumentException.
		 */
		boolean registered = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					QZoneFailedReceiver.startDetection(context);
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					QZoneFailedReceiver.stopDetection(context);
				}
			}
		}
		
		public void register() {
			if (!registered) {
				registered = true;
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(Intent.ACTION_SCREEN_ON);
				// Registers through the enclosing service, so the receiver lives only as long as
				// the service.
				registerReceiver(this, filter);
			}
		}
		
		public void unregister() {
			if (registered) {
				registered = false;
				unregisterReceiver(this);
			}
		}
	}
	
	private void scheduleTimeout(long time) {
		Intent intent = new Intent("com.valbelix.xueba.action.QZONE_TIME_OUT");
		intent.setPackage(getPackageName());
		// scheduleTimeout and cancelTimeout build matching intents (same action, package and
		// request code 0), so the cancel finds the alarm set here, and at most one timeout alarm
		// is pending.
		PendingIntent pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, time, pIntent);
	}
	
	private void cancelTimeout() {
		Intent intent = new Intent("com.valbelix.xueba.action.QZONE_TIME_OUT");
		intent.setPackage(getPackageName());
		PendingIntent pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(pIntent);
	}
	
	/**
	 * Static entry points that start this service with the matching action.
	 */
	public static void notifyFailed(Context context) {
		Intent intent = new Intent("com.valbelix.xueba.action.QZONE_FAILED");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	public static void notifyShared(Context context) {
		Intent intent = new Intent("com.valbelix.xueba.action.QZONE_SHARED");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
}
