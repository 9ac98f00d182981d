package com.valbelix.xueba;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.app.SessionConfig;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.StudyRecord;
import com.valbelix.xueba.ui.StudySuccessActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * The detector starts in onCreate, whatever action first starts the service.
 */
public class StudyingService extends Service{
	
	Logger logger = ToastHelper.getLogger(getClass());
	
	StudyingBinder binder = new StudyingBinder(this);
	/*检测对象*/
	StudyDetector detector;
	
	public static void startStudyTick(Context context) {
		// The tick uses elapsed realtime, so wall-clock changes do not shift it. It starts after
		// 250 ms, then repeats every 500 ms.
		long startTime = SystemClock.elapsedRealtime() + 250;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, startTime, 500L, PendingIntent.getBroadcast(context, 0, new Intent("com.valbelix.xueba.action.RECEIVER_STUDY"), PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	public static void cancelStudyTick(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(context, 0, new Intent("com.valbelix.xueba.action.RECEIVER_STUDY"), PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	private void startStudy() {
		
		int endTime = PreferenceHelper.getInstance(this).getInt("study_end_time", 0);
		// study_end_time is in seconds. The default of 0 counts as already over, and the service
		// stops.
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
		
		/*获取学习模式设置*/
		SessionConfig.studyMode = PreferenceHelper.getInstance(this).getInt("study_mode", 1);
		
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
			// Cancels the pending DETECT_SUCCESS so a session given up cannot complete later.
			amf.cancel(PendingIntent.getService(this, 0, new Intent("com.valbelix.xueba.service.DETECT_SUCCESS"), PendingIntent.FLAG_CANCEL_CURRENT));
			
			long startTime = PreferenceHelper.getInstance(this).getInt("study_start_time", 0);
			long endTime = PreferenceHelper.getInstance(this).getInt("study_end_time", 0);
			/*插入记录*/
			StudyRecord record = new StudyRecord();
			record.startTime = (int) startTime;
			record.endTime = (int) endTime;
			int now = (int) (ToastHelper.currentTimeMillis() / 1000);
			// updateTime is capped at the end time. For example, end 5000 and now 5200 give 5000.
			record.updateTime = now> record.endTime? record.endTime:now;
			record.status = 2;
			record.insert(this);
			record.updateStats(this);
			
			/*友盟统计*/
			HashMap<String, String> param = new HashMap<String, String>();
			// The duration is rounded down to a multiple of 10 seconds. For example, 1237 gives
			// 1230.
			param.put("time", String.valueOf((record.endTime - record.startTime) / 10 * 10));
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
			record.startTime = PreferenceHelper.getInstance(this).getInt("study_start_time", 0);
			record.endTime = PreferenceHelper.getInstance(this).getInt("study_end_time", 0);
			// On success the record is stamped with the planned end time, not the current time.
			record.updateTime = record.endTime;
			record.status = 3;
			record.insert(this);
			record.updateStats(this);
			
			/*友盟统计*/
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("time", String.valueOf((record.endTime - record.startTime) / 10 * 10));
			MobclickAgent.onEvent(this, "study_success", param);
			
			// Notification 2000 is cleared only on success.
			NotificationHelper.cancelNotification(this, 2000);
			stopSelf();
		}
		return START_STICKY;
	}
	
}
