/*
 * Drives a study session. onCreate registers a screen on/off detector, and DETECT_START begins a
 * 500 ms repeating RECEIVER_STUDY broadcast unless the 'study_end_time' preference is already
 * past; the detector then restarts or cancels that tick as the screen turns on or off.
 * DETECT_SUCCESS, which scheduleSuccess can schedule, sets status 1, vibrates, broadcasts
 * STUDY_SUCCESS, opens StudySuccessActivity and saves a status-3 record. DETECT_GIVEUP cancels the
 * tick and the pending success and saves a status-2 record. Both outcomes send an analytics event
 * with the planned length and stop the service.
 */
package com.valbelix.xueba;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.StudyRecord;
import com.valbelix.xueba.ui.study.StudySuccessActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class StudyingService extends Service{
	
	Logger logger = ToastHelper.getLogger(getClass());
	
	StudyingBinder binder = new StudyingBinder(this);
	/*检测对象*/
	StudyDetector detector;
	
	public static void startStudyTick(Context context) {
		// Uses elapsed realtime, so wall-clock changes do not shift the tick. It fires first at
		// 250 ms and then every 500 ms, without waking the device.
		long startTime = SystemClock.elapsedRealtime() + 250;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, startTime, 500L, PendingIntent.getBroadcast(context, 0, new Intent("com.valbelix.xueba.action.RECEIVER_STUDY"), PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	/**
	 * Finishes the session after the given number of seconds: DETECT_SUCCESS comes back to this
	 * service. Giving up cancels it.
	 */
	public static void scheduleSuccess(Context context, int seconds) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// seconds * 1000L is computed in long, so large values do not overflow int; for example,
		// 1500 gives now + 1,500,000 ms. RTC_WAKEUP wakes the device to deliver it.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, PendingIntent.getService(context, 0, new Intent("com.valbelix.xueba.service.DETECT_SUCCESS"), PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	public static void cancelStudyTick(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// This intent has the same action and request code as startStudyTick, so it cancels that
		// repeating alarm.
		am.cancel(PendingIntent.getBroadcast(context, 0, new Intent("com.valbelix.xueba.action.RECEIVER_STUDY"), PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	private void startStudy() {
		
		// The end time is in seconds. An unset value of 0 is always in the past, so the service
		// stops without ticking. For example, end 5000 with now 4999 still ticks.
		int endTime = PreferenceHelper.getInstance(this).getInt("study_end_time", 0);
		if((int)(ToastHelper.currentTimeMillis()/1000) >= endTime) {
			stopSelf();
			return;
		}
		/*开始定时器*/
		startStudyTick(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created once per service instance, so screen events are watched from creation onward,
		// even before DETECT_START.
		detector = new StudyDetector(this);
		detector.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(detector != null) {
			detector.stop();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart passes a null intent, and nothing runs then.
		if(intent == null) {
			return START_STICKY;
		}
		String action = intent.getAction();
		if("com.valbelix.xueba.service.DETECT_START".equals(action)) {
			startStudy();
		}else if("com.valbelix.xueba.service.DETECT_GIVEUP".equals(action)) {
			
			cancelStudyTick(this);
			/*取消闹钟*/
			AlarmManager amf = (AlarmManager) getSystemService(ALARM_SERVICE);
			amf.cancel(PendingIntent.getService(this, 0, new Intent("com.valbelix.xueba.service.DETECT_SUCCESS"), PendingIntent.FLAG_CANCEL_CURRENT));
			
			// The preferences hold ints; they are widened to long here and narrowed back when
			// stored in the record.
			long startTime = PreferenceHelper.getInstance(this).getInt("study_start_time", 0);
			long endTime = PreferenceHelper.getInstance(this).getInt("study_end_time", 0);
			/*插入记录*/
			StudyRecord record = new StudyRecord();
			record.beginTime = (int) startTime;
			record.endTime = (int) endTime;
			int now = (int) (ToastHelper.currentTimeMillis() / 1000);
			// finishTime is capped at the end time. For example, end 5000 and now 5200 give 5000.
			record.finishTime = now> record.endTime? record.endTime:now;
			record.status = 2;
			record.save(this);
			
			/*友盟统计*/
			HashMap<String, String> param = new HashMap<String, String>();
			// The length is rounded down to a multiple of 10 seconds, so 1547 becomes 1540.
			param.put("time", String.valueOf((record.endTime - record.beginTime) / 10 * 10));
			MobclickAgent.onEvent(this, "study_failed", param);
			
			stopSelf();
		}else if("com.valbelix.xueba.service.DETECT_SUCCESS".equals(action)){
			/*完成任务*/
			AppStatus.setStatus(this, 1);
			
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
			
			sendBroadcast(new Intent("com.valbelix.xueba.receiver.STUDY_SUCCESS"));
			
			Intent intent1 = new Intent(this, StudySuccessActivity.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent1);
			
			/*关闭定时器*/
			cancelStudyTick(this);
			/*插入记录*/
			StudyRecord record = new StudyRecord();
			record.beginTime = PreferenceHelper.getInstance(this).getInt("study_start_time", 0);
			record.endTime = PreferenceHelper.getInstance(this).getInt("study_end_time", 0);
			// A success is recorded as finishing exactly at the planned end time.
			record.finishTime = record.endTime;
			record.status = 3;
			record.save(this);
			
			/*友盟统计*/
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("time", String.valueOf((record.endTime - record.beginTime) / 10 * 10));
			MobclickAgent.onEvent(this, "study_success", param);
			
			// Clears notification 2000 before the service stops.
			NotificationHelper.cancelNotification(this, 2000);
			stopSelf();
		}
		return START_STICKY;
	}
	

	/**
	 * Local binder: hands the running service to a bound screen.
	 */
	static class StudyingBinder extends Binder {
		final StudyingService service;

		StudyingBinder(StudyingService service) {
			this.service = service;
		}

		public StudyingService getService() {
			return service;
		}
	}

	/**
	 * Checks only while the screen is on: screen on restarts the tick (until the study end time),
	 * screen off cancels it.
	 */
	static class StudyDetector extends BroadcastReceiver {
		final StudyingService service;
		/**
		 * Guards registration so that unregisterReceiver is only called on a registered receiver.
		 */
		boolean registered = false;

		StudyDetector(StudyingService service) {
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
				// Screen on goes through startStudy, so the tick restarts only before the end
				// time; once that time has passed, the service stops instead.
				service.startStudy();
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				cancelStudyTick(service);
			}
		}
	}

}
