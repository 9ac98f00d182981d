/*
 * Runs a two-hour sleep session counted from the time stored under "start_sleep_time_mill".
 * DETECT_START reads the Alarm from the intent and, if the window is still open, registers a
 * receiver, sets a wakeup alarm at start plus two hours that sends DETECT_SUCCESS back here, shows
 * notifications and starts periodic checks. On API above 20 the checks run in CheckSleepService;
 * below that they come from a repeating broadcast. DETECT_SUCCESS and DETECT_GIVEUP both save a
 * SleepRecord for the signed-in user, stop the checks and drop the foreground notification. Status
 * 3 marks a running session: checks made while another status is set stop the service. Bound
 * clients reach the service through LocalBinder to read its Alarm.
 */
package com.valbelix.xueba.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.SleepRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.util.AppMonitor;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.NotificationHelper;

public class SleepDetectService extends BaseService {
	DetectReceiver receiver;
	/**
	 * Set only by DETECT_START; its sleepMode is passed on by startCheck and DetectReceiver.
	 */
	Alarm alarm;
	LocalBinder binder;
	
	public SleepDetectService() {
		// One binder is created per instance and the same one is returned on every bind.
		binder = new LocalBinder();
	}
	
	public class LocalBinder extends Binder {
		public SleepDetectService getService() {
			return SleepDetectService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public Alarm getAlarm() {
		return this.alarm;
	}
	
	private void startDetect() {
		logger.i("startDetect");
		long curr = System.currentTimeMillis();
		// With no stored start the default is now, so the two-hour window counts as open.
		long startTime = PreferenceHelper.getInstance(this).getLong("start_sleep_time_mill", curr);
		// Sleep mode lasts two hours from the recorded start time
		if (System.currentTimeMillis() > startTime + 7200000L) {
			// Only status 3 is reset to 1 when the window has passed; other statuses are kept.
			if (AppStatus.getStatus(this) == 3) {
				AppStatus.setStatus(this, 1);
			}
			logger.i("stop");
			stopSelf();
		} else {
			if (receiver == null) {
				receiver = new DetectReceiver();
			}
			// register does nothing when the receiver is already registered, so repeated
			// DETECT_START commands are harmless.
			receiver.register();
			scheduleDetect();
			// 显示操作通知
			NotificationHelper.showSleepingNotification(this);
			// 启动检测sleepreceiver
			startCheck(this);
			showForegroundNotification();
		}
	}
	

	
	public void showForegroundNotification() {
		long curr = System.currentTimeMillis();
		long startTime = PreferenceHelper.getInstance(this).getLong("start_sleep_time_mill", curr);
		// The unlock time shown is start plus two hours, e.g. a start at 22:00 shows "00:00"
		// followed by the hint.
		long destTime = startTime + 7200000L;
		
		Intent stopIntent = new Intent(this, SplashActivity.class);
		stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the ongoing notification opens SplashActivity in a new task.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentIntent(pIntent);
		builder.setTicker(getString(R.string.sleeping_notif_title));
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(getString(R.string.sleeping_notif_title));
		builder.setContentText(ToastHelper.formatTime("HH:mm", destTime) + getString(R.string.sleep_unlock_hint));
		builder.setOngoing(true);
		builder.setWhen(System.currentTimeMillis());
		
		Notification notification = builder.build();
		// Id 100 is removed by stopForeground(true) in both the success and the give-up paths.
		startForeground(100, notification);
	}

	private void onDetectSuccess() {
		AppStatus.setStatus(this, 1);
		long curr = System.currentTimeMillis();
		long startTime = PreferenceHelper.getInstance(this).getLong("start_sleep_time_mill", curr);
		// 保存成功的记录
		// 获取当前用户
		User user = AccountManager.getInstance(this).getUser();
		if (user != null && user.uid != null) {
			SleepRecord sleepRecord = new SleepRecord();
			sleepRecord.status = 2;
			// Times are saved in seconds, e.g. a startTime of 3,600,000 ms gives beginTime 3600
			// and endTime 10800.
			sleepRecord.beginTime = (int) (startTime / 1000);
			sleepRecord.endTime = sleepRecord.beginTime + 7200;
			sleepRecord.finishTime = (int) (System.currentTimeMillis() / 1000);
			// A successful session is saved with status 3; the give-up path saves status 2.
			sleepRecord.status = 3;
			sleepRecord.type = 1;
			// Integer.valueOf throws NumberFormatException when the uid is not a decimal integer.
			sleepRecord.userId = Integer.valueOf(user.uid);
			sleepRecord.save(SleepDetectService.this);
		}

		// 通知
		NotificationHelper.showSleepSuccess(this);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valbelix.xueba.action.br.SLEEP_SUCCESS"));		
		
		// Monitoring resumes only after a successful session; the give-up path does not restart
		// it.
		MonitorService.requestStart(SleepDetectService.this);
		
		stopCheck(SleepDetectService.this);
		stopForeground(true);
	}
	
	private void onDetectGiveUp() {
		long curr = System.currentTimeMillis();
		long startTime = PreferenceHelper.getInstance(this).getLong("start_sleep_time_mill", curr);
		// 保存放弃的记录
		// 获取当前用户
		User user = AccountManager.getInstance(this).getUser();
		if (user != null && user.uid != null) {
			SleepRecord sleepRecord = new SleepRecord();
			sleepRecord.status = 2;
			sleepRecord.beginTime = (int) (startTime / 1000);
			sleepRecord.endTime = sleepRecord.beginTime + 7200;
			sleepRecord.finishTime = (int) (System.currentTimeMillis() / 1000);
			sleepRecord.status = 2;
			sleepRecord.type = 1;
			sleepRecord.userId = Integer.valueOf(user.uid);
			sleepRecord.save(SleepDetectService.this);
		}
		
		// Cancels the pending DETECT_SUCCESS alarm so a session that was given up is not later
		// reported as a success.
		cancelDetect();
		
		stopCheck(SleepDetectService.this);
		stopForeground(true);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.i("onStartCommand");
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valbelix.xueba.action.DETECT_SUCCESS".equals(action)) {
				onDetectSuccess();
			} else if ("com.valbelix.xueba.action.DETECT_START".equals(action)) {
				alarm = (Alarm) IntentExtras.getParcelable(intent, "extra_alarm", Alarm.CREATOR);
				startDetect();
			} else if ("com.valbelix.xueba.action.DETECT_GIVEUP".equals(action)) {
				onDetectGiveUp();
			} else {
				// Unknown actions stop the service; a null intent from a sticky restart does
				// nothing.
				stopSelf();
			}
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			receiver.unregister();
		}
	}
	
	public void startCheck(Context context) {
		// Checks run only while status 3 is set; any other status ends the service.
		if (AppStatus.getStatus(context) != 3) {
			stopSelf();
		} else {
			// On API above 20 the checks run in CheckSleepService, switched by the "switch" extra;
			// otherwise a non-waking RTC alarm sends RECEIVER_SLEEP every 500 ms, starting 250 ms
			// from now.
			if (Build.VERSION.SDK_INT > 20) {
				Intent sleepIntent = new Intent(context, CheckSleepService.class);
				sleepIntent.putExtra("switch", "start_check_service");
				sleepIntent.putExtra("alarm_mode", alarm.sleepMode);
				context.startService(sleepIntent);
			} else {
				AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
				Intent sleepReceiverIntent = new Intent("com.valbelix.xueba.action.br.RECEIVER_SLEEP");
				sleepReceiverIntent.setPackage(context.getPackageName());
				sleepReceiverIntent.putExtra("alarm_mode", alarm.sleepMode);
				am.setRepeating(AlarmManager.RTC, 
						System.currentTimeMillis() + 250, 
						500L, 
						PendingIntent.getBroadcast(context, 0, sleepReceiverIntent, 
								PendingIntent.FLAG_CANCEL_CURRENT));
			}
		}
	}
	
	public void stopCheck(Context context) {
		if (Build.VERSION.SDK_INT > 20) {
			Intent sleepIntent = new Intent(context, CheckSleepService.class);
			sleepIntent.putExtra("switch", "stop_check_service");
			context.startService(sleepIntent);
		} else {
			AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			Intent sleepReceiverIntent = new Intent("com.valbelix.xueba.action.br.RECEIVER_SLEEP");
			sleepReceiverIntent.setPackage(context.getPackageName());
			// Extras are not part of intent matching, so this intent, which has no alarm_mode,
			// still cancels the repeating alarm set in startCheck.
			am.cancel(PendingIntent.getBroadcast(context, 0, sleepReceiverIntent, 
					PendingIntent.FLAG_CANCEL_CURRENT));
		}
	}
	
	public void scheduleDetect() {
		long curr = System.currentTimeMillis();
		long startTime =  PreferenceHelper.getInstance(this).getLong("start_sleep_time_mill", curr);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("com.valbelix.xueba.action.DETECT_SUCCESS");
		intent.setPackage(getPackageName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// From KitKat on, set is inexact, so setExact is used to end the session at exactly
			// two hours.
			am.setExact(AlarmManager.RTC_WAKEUP, startTime + 7200000L, PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		} else {
			am.set(AlarmManager.RTC_WAKEUP, startTime + 7200000L, PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		}
	}
	
	public void cancelDetect() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("com.valbelix.xueba.action.DETECT_SUCCESS");
		intent.setPackage(getPackageName());
		// Matches the intent built in scheduleDetect, so the pending success alarm is cancelled.
		am.cancel(PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	class DetectReceiver extends BroadcastReceiver {
		boolean registered = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				logger.d(action);
				// Each SERVICE_DETECT either stops the service when the session has ended or runs
				// one sleep check in the alarm's mode.
				if (action.equals("com.valbelix.sleep.action.SERVICE_DETECT")) {
					if (AppStatus.getStatus(context) != 3) {
						stopSelf();
					} else {
						AppMonitor.checkSleep(context, alarm.sleepMode);
					}
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					// Checks are started when the screen turns on and stopped when it turns off.
					startCheck(context);
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					stopCheck(context);
				}
			}
		}
		
		public void register() {
			if (!registered) {
				registered = true;
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
				intentFilter.addAction(Intent.ACTION_SCREEN_ON);
				intentFilter.addAction("com.valbelix.sleep.action.SERVICE_DETECT");
				// Priority only changes the delivery order of ordered broadcasts.
				intentFilter.setPriority(1000);
				registerReceiver(this, intentFilter);
			}
		}
		
		public void unregister() {
			if (registered) {
				registered = false;
				unregisterReceiver(this);
			}
		}
	}
}
