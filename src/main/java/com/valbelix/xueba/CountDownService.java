/*
 * Started by the COUNT_DOWN_START action. It arms two daily repeating broadcasts to
 * CountDownReceiver: one at 9:00 with action COUNT_DOWN_DAY, and one at midnight with action
 * COUNT_DOWN_DAY_TOP. It also schedules each lesson's countdown through AlarmScheduler and shows
 * the top lesson's countdown right away. Each broadcast keeps a fixed request code (3000 and 2999)
 * with FLAG_UPDATE_CURRENT, so running the service again replaces these alarms rather than adding
 * new ones.
 */
package com.valbelix.xueba;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.receiver.CountDownReceiver;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.DateUtils2;

import java.text.ParseException;
import java.util.List;

/**
 * 使用AlarmManager设置倒数计时通知<br>
 * 每天早上九点提醒一次<br>
 * 使用com.valbelix.xueba.action.COUNT_DOWN_START来启动
 */
public class CountDownService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any other start leaves every alarm unchanged.
		if (intent == null || !intent.getAction().equals("com.valbelix.xueba.action.COUNT_DOWN_START")) {
			return START_STICKY;
		}

		AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		Intent dailyIntent = new Intent(this, CountDownReceiver.class);
		dailyIntent.setAction("com.valbelix.xueba.action.br.COUNT_DOWN_DAY");
		PendingIntent dailyPendingIntent = PendingIntent.getBroadcast(this,
				3000, dailyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			int hour = Integer.parseInt(DateUtils2.formatCurrent("HH"));
			int minute = Integer.parseInt(DateUtils2.formatCurrent("mm"));

			// At or after 9:00 the first trigger is tomorrow at 9:00; at 8:30 it is today at 9:00.
			if (9 <= hour && minute >= 0) {
				am.setRepeating(AlarmManager.RTC_WAKEUP,
						DateUtils2
								.atHour(DateUtils2.parseDateString(DateUtils2.getTomorrow()), 9),
						AlarmManager.INTERVAL_DAY, dailyPendingIntent);
			} else {
				am.setRepeating(AlarmManager.RTC_WAKEUP,
						DateUtils2.atHour(DateUtils2
								.parseDateString(DateUtils2.getTodayDateString()), 9),
						AlarmManager.INTERVAL_DAY, dailyPendingIntent);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		/**
		 * 刷新最相课程的计时倒数
		 */
		AlarmManager dailyAm = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		Intent topIntent = new Intent(this, CountDownReceiver.class);
		topIntent.setAction("com.valbelix.xueba.action.br.COUNT_DOWN_DAY_TOP");
		PendingIntent topPendingIntent = PendingIntent.getBroadcast(this, 2999,
				topIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			int hour = Integer.parseInt(DateUtils2.formatCurrent("HH"));
			int minute = Integer.parseInt(DateUtils2.formatCurrent("mm"));

			// The first trigger of the top-lesson refresh is midnight at the start of tomorrow.
			if (hour >= 0 && minute >= 0) {
				dailyAm.setRepeating(AlarmManager.RTC_WAKEUP,
						DateUtils2.atHour(
								DateUtils2.parseDateString(DateUtils2.getTomorrow()), 0),
						AlarmManager.INTERVAL_DAY, topPendingIntent);
			} else {
				dailyAm.setRepeating(AlarmManager.RTC_WAKEUP,
						DateUtils2.atHour(DateUtils2
								.parseDateString(DateUtils2.getTodayDateString()), 0),
						AlarmManager.INTERVAL_DAY, topPendingIntent);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// 每节课提醒
		try {
			// Schedules each lesson in turn; a ParseException stops the loop, so lessons after the
			// failing one are not scheduled.
			List<Lesson> lessons = DaoProvider.getAccountDao(this).getAllLessons();
			for (Lesson lesson : lessons) {
				AlarmScheduler.scheduleLessonCountdown(this, lesson);
			}
			lessons.clear();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		/**
		 * 设置最相近课程的通知
		 */
		Lesson topLesson = DaoProvider.getAccountDao(this).getLesson(
				PreferenceHelper.getInstance(this).getLong("top_lesson", 0L));
		if (topLesson != null) {
			long days;
			try {
				days = DateUtils2.daysUntilRecurring(topLesson.date, 0);
			} catch (ParseException e) {
				// A parse failure here passes -1 days, unlike CountDownReceiver, which uses 0.
				days = -1;
				e.printStackTrace();
			}

			NotificationHelper.showLessonCountdown(this, topLesson, days);
		}

		return START_STICKY;
	}

}
