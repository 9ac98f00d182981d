/*
 * Runs one study session at a time as a sticky foreground service: the static start and giveUp
 * methods send actions back into onStartCommand, which unpacks the task and routes it to
 * handleTask, onStudySuccess or onStudyGiveUp. handleTask stores the task, starts detection while
 * the screen is on, and sets RTC_WAKEUP alarms that later deliver STUDY_SUCCESS or STUDY_START
 * intents to this same service, so tomato sessions chain study and rest tasks through repeated
 * alarms. The screenOn field is shared between handleTask and the screen receiver, which toggles
 * detection as the display turns on or off. Success and give-up cancel both alarms, save a record
 * and stop the service.
 */
package com.valbelix.xueba.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.StudyRecord;
import com.valbelix.xueba.receiver.StudyDetectReceiver;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.ui.study.StudySuccessActivity;
import com.valbelix.xueba.util.AppMonitor;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.TimeUtil;

import java.util.HashMap;

public class StudyDetectService extends BaseService {
	
	/**
	 * Assumed on until the receiver sees SCREEN_OFF; handleTask only starts detection while this
	 * is true.
	 */
	private boolean screenOn = true;
	private LocalBinder binder = new LocalBinder();
	private ScreenReceiver ScreenReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 开始学习监控
	 * @param context
	 * @param t
	 */
	public static void start(Context context, MonitorTask t) {
		sendStudyIntent(context, t, "com.valbelix.xueba.action.STUDY_START");
	}

	public static void giveUp(Context context, MonitorTask t) {
		sendStudyIntent(context, t, "com.valbelix.xueba.action.STUDY_GIVEUP");
	}
	
	/**
	 * Setting the package limits the implicit action to this app's own components; the task
	 * travels as the extra_task parcelable that onStartCommand reads back.
	 */
	private static void sendStudyIntent(Context context, MonitorTask t, String action) {
		final Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		IntentExtras.putParcelable(intent, "extra_task", t);
		context.startService(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Screen on/off broadcasts are only delivered to receivers registered at runtime, so
		// registration happens here and lasts for the service's lifetime.
		ScreenReceiver = new ScreenReceiver();
		ScreenReceiver.register();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ScreenReceiver != null) {
			ScreenReceiver.unregister();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.d("onStartCommand");
		if (intent != null) {
			final String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				logger.d(action);
				MonitorTask t = null;
				// A failed unparcel leaves t null instead of aborting; START ignores a null task,
				// while SUCCESS and GIVEUP still run with it.
				try {
					t = (MonitorTask) IntentExtras.getParcelable(intent, "extra_task", MonitorTask.CREATOR);
				} catch(Exception e) {
					
				}
				if("com.valbelix.xueba.action.STUDY_START".equals(action)) {
					if(t != null) {
						handleTask(t);
					}
				} else if("com.valbelix.xueba.action.STUDY_SUCCESS".equals(action)) {
					onStudySuccess(t);
				} else if("com.valbelix.xueba.action.STUDY_GIVEUP".equals(action)) {
					onStudyGiveUp(t);
				} else if("com.valbelix.xueba.action.STUDY_STOP".equals(action)) {
					stopSelf();
				}
			}
		}
		// A sticky restart redelivers a null intent, which the null check above turns into a
		// no-op.
		return START_STICKY;
	}
	
	/**
	 * MonitorTask times are epoch seconds, and timeNow is computed the same way. Alarm times are
	 * multiplied back to milliseconds through Long, because an int of about 1,500,000,000 seconds
	 * times 1000 would overflow int. Each branch either finishes or chains a task that is already
	 * overdue, or schedules the next step and refreshes the ongoing notification.
	 */
	private void handleTask(MonitorTask t) {
		int timeNow = (int) (System.currentTimeMillis() / 1000);

		// Stored so the screen receiver can tell, on SCREEN_ON, whether the current task is a
		// rest.
		AppUtils.setMonitorTask(this, t);
		switch (t.type) {
		case 1:
			logger.d("type normal");
			//计时学习 判断结束时间
			if(timeNow > t.endTime) {
				onStudySuccess(t);
			} else {
				if (screenOn) {
					StudyDetectReceiver.startDetection(this);
				}
				// The alarm re-enters onStartCommand with STUDY_SUCCESS and this task at endTime.
				scheduleSuccess(Long.valueOf(t.endTime) * 1000, t);
				showNotification("计时学习", ToastHelper.formatTime("HH:mm结束", Long.valueOf(t.endTime) * 1000), false);
			}
			break;
		case 2:
			logger.d("type tomato study");
			// An overdue study slot moves on at once: before the fourth tomato, a rest starting
			// now is sent back through start(); otherwise the session succeeds. With the default
			// 1500-second study and 300-second rest, the cycle runs study 1, rest, study 2, rest,
			// study 3, rest, study 4, then success.
			if(timeNow > t.endTime) {
				if(t.tomatoNumber < 4) {
					MonitorTask rest = new MonitorTask();
					rest.startTime = timeNow;
					rest.type = 3;
					rest.timeOffset = PreferenceHelper.getInstance(this).getInt("tomato_relax_time", 300);
					rest.endTime = rest.startTime + rest.timeOffset;
					rest.tomatoNumber = t.tomatoNumber;
					// Catch-up tasks carry notified false, so their notification appears without
					// sound or vibration; the tasks scheduled by alarm below carry true.
					rest.notified = false;
					start(this, rest);
				} else {
					onStudySuccess(t);
				}
			} else {
				if (screenOn) {
					StudyDetectReceiver.startDetection(this);
				}
				
				// The rest is prepared now and fired by alarm exactly at this slot's endTime; only
				// the fourth tomato schedules success instead.
				if(t.tomatoNumber < 4) {
					MonitorTask relax = new MonitorTask();
					relax.startTime = t.endTime;
					relax.type = 3;
					relax.timeOffset = PreferenceHelper.getInstance(this).getInt("tomato_relax_time", 300);
					relax.endTime = relax.startTime + relax.timeOffset;
					relax.tomatoNumber = t.tomatoNumber;
					relax.notified = true;
					scheduleStart(Long.valueOf(t.endTime) * 1000, relax);
				} else {
					scheduleSuccess(Long.valueOf(t.endTime) * 1000, t);
				}
				// t.notified decides whether this refresh vibrates and sounds, so a task that
				// arrived through one of this service's alarms alerts the user.
				showNotification(String.format("第%d个番茄钟", t.tomatoNumber), ToastHelper.formatTime("HH:mm结束", Long.valueOf(t.endTime) * 1000), t.notified);
			}
			break;
		case 3:
			logger.d("type tomato rest");
			// Both branches build the next study slot with tomatoNumber raised by one and the
			// stored study length, 1500 seconds by default.
			MonitorTask se = new MonitorTask();
			se.type = 2;
			int time = PreferenceHelper.getInstance(this).getInt("tomato_study_time", 1500);
			int releax_time = PreferenceHelper.getInstance(this).getInt("tomato_relax_time", 300);
			if(timeNow > t.endTime) {
				se.startTime = timeNow;
				se.timeOffset = time;
				se.endTime = se.startTime + se.timeOffset;
				se.tomatoNumber = t.tomatoNumber + 1;
				se.notified = false;
				start(this, se);
			} else {
				// Detection is paused for the rest; the screen receiver also skips restarting it
				// while the stored task is a rest.
				StudyDetectReceiver.stopDetection(this);
				
				se.startTime = t.endTime;
				se.timeOffset = time;
				se.endTime = se.startTime + se.timeOffset;
				se.tomatoNumber = t.tomatoNumber + 1;
				se.notified = true;
				
				scheduleStart(Long.valueOf(t.endTime) * 1000, se);
				
				// Integer division gives whole minutes: the 300-second default shows 5, and 90
				// seconds would show 1.
				showNotification(String.format("休息%d分钟", releax_time / 60),
							ToastHelper.formatTime("HH:mm开始第", Long.valueOf(t.endTime)
							* 1000) + se.tomatoNumber + "个番茄钟",
							t.notified);
			}
			break;
		case 4:
			//自由学习
			logger.d("type free study");
			if(timeNow > t.endTime) {
				onStudySuccess(t);
			} else {
				if (screenOn) {
					StudyDetectReceiver.startDetection(this);
				}
				scheduleSuccess(Long.valueOf(t.endTime) * 1000, t);
				// The elapsed time since startTime is a snapshot taken when the task is handled.
				showNotification("自由学习", "已学习"+TimeUtil.formatSecondsDuration(timeNow - t.startTime), t.notified);
			}
			break;
		}
		
		// Broadcast for every handled type, including tasks that just ended through onStudySuccess
		// above.
		final Intent intent = new Intent("com.valbelix.xueba.action.br.STUDY_TASK_START");
		IntentExtras.putParcelable(intent, "extra_task", t);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Each call reuses foreground id 100, so it replaces the previous ongoing notification rather
	 * than adding one. newTask adds default sound, vibration and a green light blinking 500 ms on,
	 * 2000 ms off.
	 */
	public void showNotification(String info, String text, boolean newTask) {
		Intent intent = new Intent(this, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT replaces any earlier content intent with this one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setTicker(info);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle(info);
		mBuilder.setContentText(text);
		mBuilder.setOngoing(true);
		mBuilder.setWhen(System.currentTimeMillis());

		if (newTask) {
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE
					| Notification.DEFAULT_SOUND);
			mBuilder.setLights(Color.GREEN, 500, 2000);
		}

		startForeground(100, mBuilder.build());
	}
	
	/**
	 * 播放提示信息
	 */
	public void playAlert() {
		// Both preferences default to true; with both off nothing plays.
		boolean useAudio = PreferenceHelper.getInstance(this).getBoolean("boolean_notification_audio", true);
		boolean useVibrate = PreferenceHelper.getInstance(this).getBoolean("boolean_notification_vibrate", true);
		if (!useAudio && !useVibrate) {
			return;
		}
		
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Any call state other than idle only vibrates for 500 ms, whatever the audio setting, so
		// no sound plays over a call.
		if(manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(500);
		} else {
			if (useAudio) {
				String path = PreferenceHelper.getInstance(this).getString("notification_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
				// A stored path that is null or equals silent falls back to a 500 ms vibration;
				// otherwise AlarmService plays the URI using the vibrate preference.
				if(path != null && !path.equals("silent")) {
					Alarm a = new Alarm();
					a.restMinutes = 8;
					a.vibrate = useVibrate;
					a.alertUri = path;
					a.prompted = true;
					AlarmService.start(this, a);
				} else {
					((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
				}
			} else if (useVibrate) {
				((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(500);
			}
		}
		
	}
	
	
	/**
	 * 成功
	 * @param timeMillis
	 * @param t
	 */
	public void scheduleSuccess(long timeMillis, MonitorTask t) {
		// Request code 0 with the same action and package identifies this alarm, and extras are
		// not part of that match. Scheduling again therefore replaces the pending success alarm,
		// and cancelSuccessAlarm can find it without the task extra.
		Intent intent = new Intent("com.valbelix.xueba.action.STUDY_SUCCESS");
		intent.setPackage(getPackageName());
		IntentExtras.putParcelable(intent, "extra_task", t);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// RTC_WAKEUP fires even while the device sleeps. scheduleStart uses RTC_WAKEUP as well.
		am.set(AlarmManager.RTC_WAKEUP, timeMillis, pi);
	}
	
	/**
	 * 取消刚刚设置的计划成功
	 */
	public void cancelSuccessAlarm() {
		Intent intent = new Intent("com.valbelix.xueba.action.STUDY_SUCCESS");
		intent.setPackage(getPackageName());
		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
	
	/**
	 * Used for the next tomato step; as with scheduleSuccess, a newer call replaces an older
	 * pending start alarm.
	 */
	private void scheduleStart(long timeMillis, MonitorTask t) {
		Intent intent = new Intent("com.valbelix.xueba.action.STUDY_START");
		intent.setPackage(getPackageName());
		IntentExtras.putParcelable(intent, "extra_task", t);
		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, timeMillis, pi);
	}

	private void cancelStartAlarm() {
		Intent intent = new Intent("com.valbelix.xueba.action.STUDY_START");
		intent.setPackage(getPackageName());
		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(pi);
	}
	
	/**
	 * 成功逻辑
	 */
	private void onStudySuccess(MonitorTask t) {
		// Runs only while AppStatus is 6 and sets it to 1 at once, so a second success delivery,
		// such as an alarm arriving after a catch-up success, returns here.
		if (AppStatus.getStatus(this) != 6) {
			return;
		}
		
		AppStatus.setStatus(this, 1);
		StudyDetectReceiver.stopDetection(this);
		// Both alarms are cleared so no pending tomato step restarts the session after it has
		// ended.
		cancelSuccessAlarm();
		cancelStartAlarm();
		playAlert();
		
		// A null task still saves a record and broadcasts, but opens no success screen.
		if(t != null) {
			Intent i = new Intent(this, StudySuccessActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			IntentExtras.putParcelable(i, "extra_task", t);
			startActivity(i);
		}
		
		StudyRecord sr = AppMonitor.createRecord(this, t, true, true);
		if (sr != null) {
			sr.status = 3;
			sr.save(this);
			UpdateDataService.startRecordUpdate(this);
			
			HashMap<String, String> m = new HashMap<String, String>();
			// Integer division rounds the duration down to a multiple of 10; for example, 127
			// becomes 120.
			m.put("time", String.valueOf((sr.endTime-sr.beginTime)/10*10));
			Analytics.logEvent(this, "study_success", m);
		}

		Intent intent = new Intent("com.valbelix.xueba.action.br.STUDY_SUCCESS");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		MonitorService.requestStart(this);
		stopSelf();
	}
	
	/**
	 * Unlike success, there is no status check, and the record keeps whatever status createRecord
	 * gave it.
	 */
	private void onStudyGiveUp(MonitorTask t) {
		StudyDetectReceiver.stopDetection(this);
		cancelStartAlarm();
		cancelSuccessAlarm();
		StudyRecord sr = AppMonitor.createRecord(this, t, true, true);
		if (sr != null) {
			sr.save(this);
			UpdateDataService.startRecordUpdate(this);
			
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("time", String.valueOf((sr.endTime-sr.beginTime)/10*10));
			Analytics.logEvent(this, "study_failed", m);
		}
		stopSelf();
	}
	
	/**
	 * Turning the screen on resumes detection only when a stored task exists and is not a rest;
	 * turning it off always stops detection. Both cases update the outer screenOn field.
	 */
	class ScreenReceiver extends BroadcastReceiver {
		boolean registered = false;
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) 
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					screenOn = true;
					MonitorTask t = AppUtils.getMonitorTask(context);
					if(t != null && t.type != 3) {
						StudyDetectReceiver.startDetection(context);
					}
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					screenOn = false;
					StudyDetectReceiver.stopDetection(context);
				} else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
					logger.info(Intent.ACTION_TIME_CHANGED);
				}
		}
		
		/**
		 * The registered flag stops register and unregister from running twice; unregistering a
		 * receiver that is not registered throws IllegalArgumentException.
		 */
		public void register() {
			if (!registered) {
				registered = true;
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.setPriority(1000);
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
	
	/**
	 * Returned from onBind; it declares no methods of its own.
	 */
	public class LocalBinder extends Binder {
	}
}
