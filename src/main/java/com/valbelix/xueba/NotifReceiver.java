/*
 * Runs a daily reminder chain. scheduleDailyNotif arms a one-shot RTC alarm for the RECEIVER_NOTIF
 * broadcast at the saved hour and minute, 9:00 by default. onReceive re-arms the next day's alarm
 * before requesting data through ApiClient with DailyNotifCallback. The chain stops once the
 * switch is off, the session is invalid or the status is not 1. There are also helpers that
 * vibrate and open NotifActivity, and one that caches a study average.
 */
package com.valbelix.xueba;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.ui.NotifActivity;

import java.util.Calendar;

public class NotifReceiver extends BroadcastReceiver {

	public static void showNotifActivity(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100);
		Intent intent = new Intent(context, NotifActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * On first use it picks a random value from 3600 to 4599 (random times 1000, cast to int, plus
	 * 3600) and stores it, so later calls return the same value.
	 */
	public static int getCachedStudyAverage(Context context) {
		int average = PreferenceHelper.getInstance(context).getInt("cache_study_average", -1);
		if (average == -1) {
			average = (int) (Math.random() * 1000) + 3600;
		}
		PreferenceHelper.getInstance(context).putInt("cache_study_average", average);

		return average;
	}

	public static void scheduleDailyNotif(Context context) {
		// When the switch is off, nothing is armed, which ends the daily chain.
		if (!PreferenceHelper.getInstance(context).getBoolean("daily_notif_switch", true)) {
			return;
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with the same action gives one PendingIntent identity, so the new alarm
		// replaces the old one and cancelDailyNotif matches it.
		PendingIntent gotoIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.valbelix.xueba.action.RECEIVER_NOTIF"),
				PendingIntent.FLAG_CANCEL_CURRENT);
		int dailyNotifTimeHour = PreferenceHelper.getInstance(context).getInt("notif_time_hour", 9);
		int dailyNotifTimeMinute = PreferenceHelper.getInstance(context).getInt("notif_time_minute", 0);
		// 创建日期
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, dailyNotifTimeHour);
		calendar.set(Calendar.MINUTE, dailyNotifTimeMinute);
		calendar.set(Calendar.SECOND, 0);
		long notifTime = calendar.getTimeInMillis();
		// At 10:15 with a 9:00 setting, today's time has passed, so it fires tomorrow at 9:00;
		// milliseconds are not zeroed.
		if (notifTime < System.currentTimeMillis()) {
			notifTime = notifTime + AlarmManager.INTERVAL_DAY;
		}
		// RTC does not wake the device; the broadcast comes when it is next awake.
		am.set(AlarmManager.RTC, notifTime, gotoIntent);
	}

	public static void cancelDailyNotif(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent gotoIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.valbelix.xueba.action.RECEIVER_NOTIF"),
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(gotoIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Outside a valid session or status 1, the reminder is not re-armed.
		if (AccountManager.getInstance(context).isSessionValid() && AppStatus.getStatus(context) == 1) {
			// 设置下一次每日提醒
			scheduleDailyNotif(context);

			ApiClient client = new ApiClient(context);
			client.request(new DailyNotifCallback(this, context));
		}
	}

}
