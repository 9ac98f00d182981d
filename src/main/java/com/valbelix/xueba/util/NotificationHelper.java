/*
 * Builds and posts the app's status-bar notifications for study, sleep and get-up alarms, lesson
 * countdowns, phone-usage warnings, push and chat-note messages, and update downloads. Each public
 * method fills a NotificationCompat.Builder, wraps a target activity or service in a
 * PendingIntent, and posts under a fixed or derived id. Posting again with the same id replaces
 * the earlier notification. The alarm, sleep and study methods all share id 100, so only one of
 * them shows at a time, and cancelMainNotification clears it. The push and note methods share
 * EaseMobHelper.lastVibrateTime, which limits their vibration and sound to one alert per 3
 * seconds.
 */
package com.valbelix.xueba.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.easemob.chat.EMMessage;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.entity.NoticeMessage;
import com.valbelix.xueba.entity.PushConfig;
import com.valbelix.xueba.service.DownloadService;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.ui.chat.EaseMobHelper;
import com.valbelix.xueba.ui.monitor.MonitorActivity;
import com.valbelix.xueba.ui.study.NotifActivity;
import com.valbelix.xueba.ui.tools.CountDownActivity;
import com.valbelix.xueba.ui.tools.GetUpAlarmingActivity;
import com.valbelix.xueba.ui.tools.SleepAlarmingActivity;
import com.valbelix.xueba.ui.tools.SleepingActivity;

import java.io.File;
import java.text.ParseException;

/**
 * Holds only static methods and no fields of its own, so calls share state only through the
 * notification manager, preferences, PushConfig and EaseMobHelper.lastVibrateTime.
 */
public class NotificationHelper {
	/**
	 * Posts an ongoing prompt on id 100 that opens NotifActivity with the alarm under
	 * "extra_alarm", stamped with the current time.
	 */
	public static void showStudyReminder(Context context, Alarm alarm){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, NotifActivity.class);
		// NEW_TASK is required because the PendingIntent may be fired from outside any activity,
		// for example from a service or receiver context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentExtras.putParcelable(intent, "extra_alarm", alarm);
		// Extras are not part of PendingIntent matching, so FLAG_CANCEL_CURRENT drops any existing
		// request-code-0 PendingIntent for the same component before creating this one; this makes
		// the tap deliver the new alarm, not a stale one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
			0, intent, 
			PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker("学习提醒");
		builder.setContentTitle("学习提醒");
		builder.setContentIntent(contentIntent);
		// Ongoing means the user cannot swipe it away; it stays until another id-100 notification
		// replaces it or cancelMainNotification runs.
		builder.setOngoing(true);
		builder.setWhen(System.currentTimeMillis());
		
		notif = builder.build();
		
		notificationManager.notify(100, notif);
	}
	
	/**
	 * Same target and id as showStudyReminder, but the text shows the remaining minutes: minute 15
	 * gives "15" followed by the alarm_time_study_left string.
	 */
	public static void showStudyTimeUp(Context context, Alarm alarm, int minute){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, NotifActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentExtras.putParcelable(intent, "extra_alarm", alarm);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
			0, intent, 
			PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker("学习提醒");
		builder.setContentTitle("学习时间到了");
		builder.setContentText(minute + context.getString(R.string.alarm_time_study_left));
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		builder.setWhen(0);
		
		notif = builder.build();
		
		notificationManager.notify(100, notif);
	}
	
	/**
	 * Posts the study snooze prompt on id 100. The ticker fills the alarm_snooze format with the
	 * literal 5, while the sleep and get-up snooze methods pass 10.
	 */
	public static void showSnoozeNotification(Context context, Alarm alarm, long when){
		Intent notifyIntent = new Intent(context, NotifActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentExtras.putParcelable(notifyIntent, "extra_alarm", alarm);
		PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, 0, notifyIntent, 
			PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(String.format(context.getString(R.string.alarm_snooze), 5));
		builder.setContentTitle(context.getString(R.string.alarm_snooze_study_title));
		// The snooze target time is shown as local HH:mm, so a when of 14:30 today yields "14:30"
		// plus the alarm_snooze_notif_content suffix.
		builder.setContentText(ToastHelper.formatTime("HH:mm", when) + context.getString(R.string.alarm_snooze_notif_content));
		builder.setContentIntent(pendingNotifyIntent);
		builder.setOngoing(true);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = builder.build();
		mNotificationManager.notify(100, noti);
	}
	
	/**
	 * Sleep counterpart of showStudyTimeUp: tapping opens SleepAlarmingActivity with the alarm,
	 * and the text reads the minute count followed by alarm_time_left.
	 */
	public static void showSleepCountdown(Context context, Alarm alarm, int minute) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, SleepAlarmingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentExtras.putParcelable(intent, "extra_alarm", alarm);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
				0, intent, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(context.getString(R.string.alarm_hint));
		builder.setContentTitle(context.getString(R.string.alarm_hint));
		builder.setContentText(minute + context.getString(R.string.alarm_time_left));
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		builder.setWhen(0);
		
		notif = builder.build();
		
		notificationManager.notify(100, notif);
	}
	
	/**
	 * Posts the sleep snooze on id 100, pointing back to SleepAlarmingActivity with the alarm, and
	 * shows the next ring time as HH:mm.
	 */
	public static void showSleepSnooze(Context context, Alarm alarm, long when){
		Intent notifyIntent = new Intent(context, SleepAlarmingActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentExtras.putParcelable(notifyIntent, "extra_alarm", alarm);
		PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, 0, notifyIntent, 
			PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(String.format(context.getString(R.string.alarm_snooze), 10));
		builder.setContentTitle(context.getString(R.string.alarm_snooze_notif_title));
		builder.setContentText(ToastHelper.formatTime("HH:mm", when) + context.getString(R.string.alarm_snooze_notif_content));
		builder.setContentIntent(pendingNotifyIntent);
		builder.setOngoing(true);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification noti = builder.build();
		mNotificationManager.notify(100, noti);
	}
	
	/**
	 * Shows the ongoing sleeping notice that opens SleepingActivity. It carries no alarm extra,
	 * and its text gives the time at which the sleep lock ends.
	 */
	public static void showSleepingNotification(Context context){
		// When "start_sleep_time_mill" was never stored, the current time is used, so the text
		// shows two hours from now. A start of 23:00 gives "01:00" followed by sleep_unlock_hint.
		long sleepTime = PreferenceHelper.getInstance(context).getLong("start_sleep_time_mill", System.currentTimeMillis());
		// two hours after the sleep started
		long endTime = sleepTime + 7200000L;
		Intent intent = new Intent(context, SleepingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
			0, 
			intent, 
			PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(context.getString(R.string.sleeping_notif_title));
		builder.setContentTitle(context.getString(R.string.sleeping_notif_title));
		builder.setContentText(ToastHelper.formatTime("HH:mm", endTime) + context.getString(R.string.sleep_unlock_hint));
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		
		notif = builder.build();
		
		notificationManager(context).notify(100, notif);
	}
	
	/**
	 * Replaces whatever is on id 100, typically the sleeping notice, with a dismissible success
	 * message. Auto-cancel instead of ongoing removes it once tapped, and the tap opens
	 * SplashActivity.
	 */
	public static void showSleepSuccess(Context context){
		NotificationManager notificationManager = notificationManager(context);
		Intent intent = new Intent(context, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
			0, intent, 
			PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(context.getString(R.string.sleep_success_notif_title));
		builder.setContentTitle(context.getString(R.string.sleep_success_notif_title));
		builder.setContentText(context.getString(R.string.sleep_success_notif_content));
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		
		notif = builder.build();
		
		notificationManager.notify(100, notif);
	}
	
	/**
	 * Posts the ongoing get-up prompt on id 100, which opens GetUpAlarmingActivity with the alarm.
	 */
	public static void showGetUpAlarming(Context context, Alarm alarm){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, GetUpAlarmingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentExtras.putParcelable(intent, "extra_alarm", alarm);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
				0, intent, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(context.getString(R.string.getup_notif_title));
		builder.setContentTitle(context.getString(R.string.getup_notif_title));
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		
		notif = builder.build();
		
		notificationManager.notify(100, notif);
	}
	
	/**
	 * Announces the daily get-up time on id 100, with default vibration and sound. Its content
	 * text is the current time as HH:mm.
	 */
	public static void showGetUpTime(Context context){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
				0, intent, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker("今天的起床时间到了");
		builder.setContentTitle("今天的起床时间到了");
		builder.setContentText(ToastHelper.formatTime("HH:mm", System.currentTimeMillis()));
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
		builder.setWhen(System.currentTimeMillis());
		// The LED blinks green, on for 500 ms and off for 2000 ms, on devices that honour
		// notification lights.
		builder.setLights(Color.GREEN, 500, 2000);
		
		notif = builder.build();
		
		notificationManager.notify(100, notif);
	}
	
	/**
	 * Get-up counterpart of showSleepSnooze: the same id 100 and the same snooze ticker with 10,
	 * but the tap returns to GetUpAlarmingActivity and the title comes from
	 * getup_snooze_notif_title.
	 */
	public static void showGetUpSnooze(Context context, Alarm alarm, long when){
		Intent notifyIntent = new Intent(context, GetUpAlarmingActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentExtras.putParcelable(notifyIntent, "extra_alarm", alarm);
		PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, 0, notifyIntent, 
			PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(String.format(context.getString(R.string.alarm_snooze), 10));
		builder.setContentTitle(context.getString(R.string.getup_snooze_notif_title));
		builder.setContentText(ToastHelper.formatTime("HH:mm", when) + context.getString(R.string.alarm_snooze_notif_content));
		builder.setContentIntent(pendingNotifyIntent);
		builder.setOngoing(true);
		
		Notification noti = builder.build();
		mNotificationManager.notify(100, noti);
	}

	/**
	 * Shows the ongoing studying status on id 100 with the elapsed study time. FLAG_UPDATE_CURRENT
	 * lets repeated refreshes reuse the same PendingIntent instead of cancelling it.
	 */
	public static void showStudyingNotification(Context context) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
			0, intent, 
			PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notificationManager = notificationManager(context);
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker(context.getString(R.string.studying_notif_free));
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(context.getString(R.string.studying_notif_free));
		// Elapsed seconds are the current epoch seconds minus the monitor task's startTime, which
		// is read here as seconds. A task started 3600 s ago gives timelong 3600.
		// AppUtils.getMonitorTask must return a task, because its field is read without a check.
		int timelong = (int) (System.currentTimeMillis() / 1000) - AppUtils.getMonitorTask(context).startTime;
		String studyTimeStr = "已学习" + TimeUtil.formatSecondsDuration(timelong);
		builder.setContentText(studyTimeStr);
		builder.setOngoing(true);
		builder.setWhen(0);
		builder.setContentIntent(contentIntent);
		
		notif = builder.build();
		
		notificationManager.notify(100, notif);
	}
	
	/**
	 * Keeps the pinned lesson notification on id 103 in step with the "top_lesson" preference.
	 * Calling it again refreshes the day count, and it cancels the notification when no lesson is
	 * pinned or the date has passed.
	 */
	public static void updateTopLessonNotification(Context context){
		NotificationManager notificationManager = notificationManager(context);
		//获取置顶的课程信息
		PreferenceHelper spHelper = PreferenceHelper.getInstance(context);
        long topId = spHelper.getLong("top_lesson", 0L);
        // When the preference is absent the id defaults to 0. If no lesson is found for that id,
        // the branch below removes any pinned notification.
        Lesson lesson = DaoProvider.getAccountDao(context).getLesson(topId);
        if(lesson == null){
        	notificationManager.cancel(103);
        	return;
        }
        
        long distance;
		try {
			// The day count comes from DateUtils2.daysUntilRecurring. A negative result means the
			// lesson no longer lies ahead, and the code handles that just below.
			distance = DateUtils2.daysUntilRecurring(lesson.date, 0);
		} catch (ParseException e) {
			e.printStackTrace();
			// An unparsable date falls through as distance 0, so the notification is still shown
			// and labelled today instead of being cancelled.
			distance = 0;
		}
		if(distance < 0){
			notificationManager.cancel(103);
			return;
		}
		
		Intent notifyIntent = new Intent(context, CountDownActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 103 keeps this PendingIntent apart from the request-code-0 ones used by
		// most other methods, since they are matched by component and code.
		PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, 103, 
				notifyIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		// The suffix is " N天" in general, for example distance 5 gives " 5天". Distance 0 is
		// replaced by " 今天" and distance 1 by " 明天".
		String when = " " + distance + "天";
		if(distance == 0){
			when = " 今天";
		}else if(distance == 1){
			when = " 明天";
		}
		builder.setTicker(lesson.title);
		builder.setContentTitle(lesson.title + when);
		builder.setContentText(lesson.toString());
		builder.setContentIntent(pendingNotifyIntent);
		builder.setAutoCancel(false);
		// Ongoing and not auto-cancelled, so the notification remains pinned until this method
		// cancels it or cancelNotification(103) is called.
		builder.setOngoing(true);
		notif = builder.build();
		
		notificationManager.notify(103, notif);
	}
	
	/**
	 * Posts a per-lesson countdown on id 103 + lessonId, so different lessons show side by side.
	 * The title embeds the given distance, for example 3 gives "距离" + title + "还有3天".
	 */
	public static void showLessonCountdown(Context context, Lesson lesson, long distance){
		Intent notifyIntent = new Intent(context, CountDownActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, 103 + lesson.lessonId, 
			notifyIntent, 
			PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notificationManager = notificationManager(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(lesson.title);
		builder.setContentTitle("距离" + lesson.title + "还有" + distance + "天");
		builder.setContentText(lesson.toString());
		builder.setContentIntent(pendingNotifyIntent);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		builder.setWhen(System.currentTimeMillis());
		notificationManager.notify(
				103 + lesson.lessonId, 
				builder.build());
	}
	
	/**
	 * Shares the id 103 + lessonId with showLessonCountdown, so for the same lesson it replaces
	 * that countdown. Its FLAG_ONE_SHOT PendingIntent can be sent only once.
	 */
	public static void showLessonTwoHoursNotice(Context context, Lesson lesson) {
		Intent notifyIntent = new Intent(context, CountDownActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, 103 + lesson.lessonId, 
			notifyIntent, 
			PendingIntent.FLAG_ONE_SHOT);
		NotificationManager notificationManager = notificationManager(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(lesson.title);
		builder.setContentTitle("距离" + lesson.title + "还有2个小时");
		builder.setContentText(lesson.toString());
		builder.setContentIntent(pendingNotifyIntent);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		builder.setWhen(System.currentTimeMillis());
		notificationManager.notify(
				103 + lesson.lessonId, 
				builder.build());
	}
	
	/**
	 * Uses id 101, so the usage warning appears beside any id-100 alarm or study notice instead of
	 * replacing it. DEFAULT_ALL applies the system sound, vibration and lights.
	 */
	public static void showPhoneUsageWarning(Context context, int minute){
		NotificationManager notificationManager = notificationManager(context);
		Intent intent = new Intent(context, MonitorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, 
			0, 
			intent, 
			PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(pendingNotifyIntent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		// The minute count is formatted by TimeUtil.formatDurationShort and wrapped in a fixed
		// Chinese reminder sentence, which is also used as the ticker.
		String text = "已使用手机" + TimeUtil.formatDurationShort(minute) + "，请注意~";
		builder.setTicker(text);
		builder.setContentTitle("全天监督提醒");
		builder.setContentText(text);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		notif = builder.build();
		
		notificationManager.notify(101, notif);
	}
	
	/**
	 * Posts a server push message whose tap follows the message's router URL through UrlRouter.
	 * The message type picks the router field and the notification id, and the stored
	 * "push_message" preference is cleared afterwards.
	 */
	public static void showPushMessage(Context context,NoticeMessage message) {
		// Type 31 messages route through routerNew; every other type uses router.
		String router = message.type == 31 ? message.routerNew : message.router;
		Intent intent = UrlRouter.buildRouteIntent(context, router);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(message.content);
		builder.setContentTitle(message.title);
		builder.setContentText(message.content);
		builder.setAutoCancel(true);
		builder.setLights(Color.GREEN, 500, 2000);
		
		long currentTime = System.currentTimeMillis();
		// Vibration and sound are throttled globally with the chat notes. A push arriving 1 s
		// after the last alert shows silently, with only the lights. The timestamp is updated even
		// when both settings are off.
		if(currentTime - EaseMobHelper.lastVibrateTime > 3000){
			EaseMobHelper.lastVibrateTime = currentTime;
			
			int notifyDefault = 0;
			if(PushConfig.getInstance(context).type6Enabled){
				notifyDefault |= Notification.DEFAULT_VIBRATE;
			}
			if(PushConfig.getInstance(context).type7Enabled){
				notifyDefault |= Notification.DEFAULT_SOUND;
			}
			// setDefaults is called only when at least one flag was set; otherwise the builder
			// keeps no defaults.
			if(notifyDefault > 0){
				builder.setDefaults(notifyDefault);
			}
		}
		
		builder.setWhen(System.currentTimeMillis());
		NotificationManager notificationManager = notificationManager(context);
		if(message.type == 0){
			// Type-0 chat-detail pushes share id 104 with showNoteMessage, so a newer chat notice
			// replaces the older one.
			if(message.router.startsWith("valbelix://app.example/chat/detail")){
				notificationManager.notify(104, builder.build());
			}else{
				// Other type-0 messages get a random id from 30100 to 40099 so that most stack
				// separately. Typed messages use 30100 + pushType, which keeps one notification
				// per push type.
				notificationManager.notify(30100 + (int) (Math.random() * 10000), builder.build());
			}
		}else{
			notificationManager.notify(30100 + message.pushType, builder.build());
		}
		
		PreferenceHelper.getInstance(context).putString("push_message", null);
	}
	
	//小纸条
	public static void showNoteMessage(Context context,EMMessage message) {
		// Posts a chat-note alert on id 104 that opens the chat list through UrlRouter. It uses
		// the same 3-second alert throttle as showPushMessage.
		Intent intent = UrlRouter.buildRouteIntent(context, "valbelix://app.example/chat/list");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker("你收到一张小纸条");
		builder.setContentTitle("小纸条");
		builder.setContentText("你收到一张小纸条");
		builder.setAutoCancel(true);

        long currentTime = System.currentTimeMillis();
		if(currentTime - EaseMobHelper.lastVibrateTime > 3000){
			EaseMobHelper.lastVibrateTime = currentTime;
			
			if(PushConfig.getInstance(context).type6Enabled){
				// Vibration uses the explicit EaseMobHelper.VIBRATE_PATTERN rather than a default
				// flag. The sound setting below can therefore call setDefaults(DEFAULT_SOUND)
				// without overriding it.
				builder.setVibrate(EaseMobHelper.VIBRATE_PATTERN);
			}
			if(PushConfig.getInstance(context).type7Enabled){
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
		}
		
		builder.setLights(Color.GREEN, 500, 2000);
		builder.setWhen(System.currentTimeMillis());
		NotificationManager notificationManager = notificationManager(context);
		notificationManager.notify(104, builder.build());
		// Like showPushMessage, it clears the stored "push_message" preference once the alert is
		// posted.
		PreferenceHelper.getInstance(context).putString("push_message", null);
	}
	
	/**
	 * Posts or updates download progress on id 10000 + vCode, so each version code gets its own
	 * bar. A tap sends the intent to DownloadService instead of opening an activity.
	 */
	public static void showDownloadProgress(Context context, String title, int vCode, int percent){
		NotificationManager notificationManager = notificationManager(context);
		Intent intent = new Intent(context, DownloadService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(title);
		builder.setContentTitle(title);
		builder.setContentText(String.valueOf(percent) + "%");
		// A determinate bar out of 100, so percent is expected in 0..100; a percent of 42 shows
		// the bar at 42 and the text "42%".
		builder.setProgress(100, percent, false);
		builder.setOngoing(true);
		// OnlyAlertOnce keeps the frequent progress updates on the same id from re-sounding or
		// re-ticking after the first post.
		builder.setOnlyAlertOnce(true);
		Notification mNotifi = builder.build();
		notificationManager.notify(10000 + vCode, mNotifi);
	}
	
	/**
	 * Replaces the progress bar for the same vCode with a final, dismissible result.
	 */
	public static void showDownloadResult(Context context, String title, int vCode, boolean success, String path){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotifi;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Success needs both the flag and the file on disk. The tap then opens the file as an APK
		// through ACTION_VIEW; otherwise the notification reports failure and the tap opens
		// SplashActivity.
		if(success && FileUtils.exists(path)){
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			builder.setContentText("下载成功，点击安装");
		}else{
			builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
			builder.setContentText("下载失败");
		}
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(title);
		builder.setContentTitle(title);
		builder.setAutoCancel(true);
		builder.setOnlyAlertOnce(true);
		mNotifi = builder.build();
		notificationManager.notify(10000 + vCode, mNotifi);
	}
	
	/**
	 * Removes whichever alarm, sleep or study notification currently holds the shared id 100.
	 */
	public static void cancelMainNotification(Context context){
		NotificationManager notificationManager = notificationManager(context);
		notificationManager.cancel(100);
	}
	
	/**
	 * Removes a notification by any id, for example 103 for the pinned lesson, 103 + lessonId, or
	 * 10000 + vCode.
	 */
	public static void cancelNotification(Context context, int id) {
		NotificationManager notificationManager = notificationManager(context);
		notificationManager.cancel(id);
	}
	
	private static NotificationManager notificationManager(Context context){
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Plays the pattern once without repeating.
	 */
	public static void vibrate2(Context context, long[] pattern){
		vibrateRepeat(context, pattern, false);
	}
	
	/**
	 * The pattern alternates off and on durations in milliseconds, starting with an initial delay.
	 * Repeat index 1 loops from the first on-duration, skipping that delay, until the Vibrator is
	 * cancelled; -1 plays the pattern once.
	 */
	public static void vibrateRepeat(Context context, long[] pattern, boolean isRepeat){
		Vibrator vibrator = (Vibrator)context.getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, isRepeat?1:-1);
	}
}
