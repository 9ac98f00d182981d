/*
 * Runs a sleep session for one alarm. DETECT_START stores the alarm, registers a screen on/off
 * detector, schedules DETECT_SUCCESS two hours after the 'start_sleep_time_mill' preference, posts
 * ongoing notification 1001 and starts a 500 ms repeating RECEIVER_SLEEP broadcast. DETECT_SUCCESS
 * and DETECT_GIVEUP each save a SleepRecord, cancel the notification and the tick, and stop the
 * service; give-up also cancels the pending success. A session whose start is already more than
 * two hours old is ended at once instead.
 */
package com.valbelix.xueba;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.SleepRecord;
import com.valbelix.xueba.ui.tools.SleepingActivity;

public class SleepingService extends Service {
	
	Logger logger = ToastHelper.getLogger(getClass());
	SleepingBinder binder = new SleepingBinder(this);

	/*检测对象*/
	SleepDetector detector;
	/**
	 * Set only by DETECT_START. startSleepTick reads its sleepMode, and the detector that calls
	 * startSleepTick is only registered after this field is set.
	 */
	Alarm alarm; 
	
	public final Alarm getAlarm(){
		return alarm;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public final void startSleepTick(Context context) {
		// Any status other than 3 stops the service instead of scheduling the tick.
		if(AppStatus.getStatus(context) != 3) {
			stopSelf();
			return;
		}
		// The first tick fires 250 ms from now on the wall clock and then every 500 ms. RTC does
		// not wake the device.
		long startTime = System.currentTimeMillis() + 250;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.valbelix.xueba.action.RECEIVER_SLEEP");
		intent.putExtra("alarm_mode", alarm.sleepMode);
		// FLAG_CANCEL_CURRENT replaces any earlier tick intent, so repeated calls leave one
		// repeating alarm carrying the current mode.
		am.setRepeating(AlarmManager.RTC, startTime, 500L, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	public static void cancelSleepTick(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.valbelix.xueba.action.RECEIVER_SLEEP");
		// This intent has the same action and request code 0 as the tick, so it matches the tick's
		// PendingIntent; extras are ignored when intents are matched.
		am.cancel(PendingIntent.getBroadcast(context, 0, intent , PendingIntent.FLAG_CANCEL_CURRENT));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.valbelix.xueba.action.DETECT_START".equals(action)) {
				alarm = intent.getParcelableExtra("alarm");
				// The start time defaults to now when unset. A start more than 7,200,000 ms ago
				// ends the session, and status 3 is reset to 1. For example, a 21:00 start at
				// 23:01 stops the service.
				long sleepTime = PreferenceHelper.getInstance(SleepingService.this).getLong("start_sleep_time_mill", System.currentTimeMillis());
				if(System.currentTimeMillis() > sleepTime + 2*60*60*1000) {
					if(AppStatus.getStatus(SleepingService.this) == 3) {
						AppStatus.setStatus(SleepingService.this, 1);
					}
					stopSelf();
				} else {
					// Any detector from an earlier start is unregistered before a new one is
					// registered.
					if(detector != null) {
						detector.stop();
					}
					detector = new SleepDetector(this);
					detector.start();
					
					/*开启睡眠，2小时后自动完成*/
					AlarmManager amf = (AlarmManager) getSystemService(ALARM_SERVICE);
					long startTime = PreferenceHelper.getInstance(SleepingService.this).getLong("start_sleep_time_mill", System.currentTimeMillis());
					// Success is set for start plus two hours. Because RTC does not wake the
					// device, it may fire later if the device is asleep.
					amf.set(AlarmManager.RTC, startTime + 2 * 60 * 60 * 1000, PendingIntent.getService(this, 0, new Intent("com.valbelix.xueba.action.DETECT_SUCCESS"), PendingIntent.FLAG_CANCEL_CURRENT));
					/*状态栏*/
					sleepTime = PreferenceHelper.getInstance(SleepingService.this).getLong("start_sleep_time_mill", System.currentTimeMillis());
					// The notification shows this same end time as HH:mm; for example, a 22:15
					// start shows 00:15.
					long endTime = sleepTime + 2 * 60 * 60 * 1000;
					PendingIntent notiIntent = PendingIntent.getActivity(SleepingService.this, 0, 
							new Intent(SleepingService.this, SleepingActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
					Notification notification = new Notification(R.drawable.stat_notify_alarm, getString(R.string.noti_sleep_start), System.currentTimeMillis());
					notification.setLatestEventInfo(SleepingService.this, getString(R.string.noti_sleep_start), 
							new StringBuilder().append(ToastHelper.formatTime("HH:mm", endTime)).append(getString(R.string.noti_sleep_end)).toString(), notiIntent);
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(1001, notification);
					
					/*开始定时器*/
					startSleepTick(SleepingService.this);
				}
			}else if("com.valbelix.xueba.action.DETECT_SUCCESS".equals(action)) {
				/*设置睡眠状态*/
				AppStatus.setStatus(SleepingService.this, 1);
				long sleepTime = PreferenceHelper.getInstance(SleepingService.this).getLong("start_sleep_time_mill", System.currentTimeMillis());
				SleepRecord record = new SleepRecord();
				record.status = 2;
				// Times are stored in seconds, and endTime is always the start plus 7200 s,
				// whatever the actual finish time.
				record.beginTime = (int)(sleepTime/1000);
				record.endTime = record.beginTime + 2*60*60;
				record.finishTime = (int) (System.currentTimeMillis()/1000);
				record.status = 3;
				record.sendStatus = 1;
				record.save(SleepingService.this);
				
				/*状态栏*/
				NotificationHelper.cancelNotification(SleepingService.this, 1001);
				NotificationHelper.cancelMainNotification(SleepingService.this);
				sendBroadcast(new Intent("com.valbelix.xueba.action.SLEEP_SUCCESS"));
				cancelSleepTick(SleepingService.this);
				stopSelf();
			}else if("com.valbelix.xueba.action.DETECT_GIVEUP".equals(action)) {
				long sleepTime = PreferenceHelper.getInstance(SleepingService.this).getLong("start_sleep_time_mill", System.currentTimeMillis());
				SleepRecord record = new SleepRecord();
				record.status = 2;
				record.beginTime = (int)(sleepTime/1000);
				record.endTime = record.beginTime + 2*60*60;
				record.finishTime = (int) (System.currentTimeMillis()/1000);
				record.status = 2;
				record.sendStatus = 1;
				record.save(SleepingService.this);
				
				NotificationHelper.cancelNotification(SleepingService.this, 1001);
				/*取消闹钟*/
				AlarmManager amf = (AlarmManager) getSystemService(ALARM_SERVICE);
				// This intent matches the one set in DETECT_START (same action, request code 0),
				// so the pending success no longer fires.
				amf.cancel(PendingIntent.getService(this, 0, new Intent("com.valbelix.xueba.action.DETECT_SUCCESS"), PendingIntent.FLAG_CANCEL_CURRENT));
				/*取消定时器*/
				cancelSleepTick(SleepingService.this);
				stopSelf();
			}else {
				// Any unknown action stops the service.
				stopSelf();
			}
		}
		// START_STICKY lets the system restart the service after it is killed. A restart delivers
		// a null intent, which skips every branch above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregisters the screen receiver so it does not outlive the service.
		if(detector != null) {
			detector.stop();
		}
	}

	/**
	 * Local binder: hands the running service to a bound screen.
	 */
	static class SleepingBinder extends Binder {
		final SleepingService service;

		SleepingBinder(SleepingService service) {
			this.service = service;
		}

		public SleepingService getService() {
			return service;
		}
	}

	/**
	 * Checks only while the screen is on: screen on restarts the tick, screen off cancels it.
	 */
	static class SleepDetector extends BroadcastReceiver {
		final SleepingService service;
		/**
		 * Guards registration so that repeated start or stop calls do nothing extra, and
		 * unregisterReceiver is only called on a registered receiver.
		 */
		boolean registered = false;

		SleepDetector(SleepingService service) {
			this.service = service;
		}

		public void start() {
			if (!registered) {
				registered = true;
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				service.registerReceiver(this, filter);
			}
		}

		public void stop() {
			if (registered) {
				registered = false;
				service.unregisterReceiver(this);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				// Screen on goes through startSleepTick, which also stops the service once the
				// status is no longer 3.
				service.startSleepTick(service);
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				cancelSleepTick(service);
			}
		}
	}

}
