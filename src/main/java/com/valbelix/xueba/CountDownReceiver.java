/*
 * Posts lesson countdown notifications. With a lesson extra, it posts a two-hours-left notice for
 * that lesson unless the lesson is the top lesson. Without one, topRefresh (true by default)
 * refreshes the top lesson's countdown through NotificationHelper. When topRefresh is false, it
 * posts a days-left notice for every other lesson with reminder 1 and at least one day to go. Each
 * lesson's notification id and request code are its id plus 3000, so a lesson keeps a single slot
 * that later notices replace.
 */
package com.valbelix.xueba;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.db.DatabaseHelper;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.ui.CountDownActivity;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.DateUtils2;

import java.text.ParseException;
import java.util.List;

/**
 * 倒数计时 
 * 每天提醒一次
 * 每课开始前2个小时提醒一次
 */
public class CountDownReceiver extends BroadcastReceiver {
	/**
	 * Extra key; when the extra is absent, the top-lesson refresh runs.
	 */
	public static String extraTopRefresh = "top_refresh";

	@Override
	public void onReceive(Context context, Intent intent) {
		Lesson gLesson = intent.getParcelableExtra("intent_lesson");
		boolean topRefresh = intent.getBooleanExtra(extraTopRefresh, true);

		if (gLesson == null) {
			if (topRefresh) {
				Lesson 
						topLesson = DatabaseHelper.getInstance(context).getLesson(PreferenceHelper.getInstance(context).getLong("top_lesson", 0L));
				if (topLesson != null) {
					long days;
					try {
						// If the date cannot be parsed, the lesson is treated as 0 days away.
						days = DateUtils2.daysUntilRecurring(topLesson.date, 0);
					} catch (ParseException e) {
						days = 0;
						e.printStackTrace();
					}

					NotificationHelper.showLessonCountdown(context, topLesson, days);
				}
			} else {
				List<Lesson> lessons = DatabaseHelper.getInstance(context).getLessons();
				for (Lesson lesson : lessons) {
					long days;
					try {
						days = DateUtils2.daysUntilRecurring(lesson.date, 0);
					} catch (ParseException e) {
						days = 0;
						e.printStackTrace();
					}
					
					// The top lesson is skipped here because the topRefresh branch shows it.
					if (PreferenceHelper.getInstance(context).getLong("top_lesson",
							0L) == lesson.id) {
						continue;
					}
	
					// days must be positive, so a lesson 0 days away, including one whose date
					// failed to parse, gets no notice.
					if (lesson.reminder == 1
							&& days > 0L) {
						Intent pendingIntent = new Intent(context, CountDownActivity.class);
						// Lesson id 12 gives request code and notification id 3012; FLAG_ONE_SHOT
						// lets the tap intent be used once.
						PendingIntent contentIntent = PendingIntent.getActivity(context,
								(int) lesson.id + 3000, pendingIntent,
								PendingIntent.FLAG_ONE_SHOT);
	
						NotificationManager manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
						Notification notif = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
						notif.setLatestEventInfo(context, "距离" + lesson.name + "还有" + days + "天", lesson.toString(), contentIntent);
						// Tapping dismisses it; default vibration and lights are added.
						notif.flags |= Notification.FLAG_AUTO_CANCEL;
						notif.defaults |= Notification.DEFAULT_VIBRATE;
						notif.defaults |= Notification.DEFAULT_LIGHTS;
						manager.notify((int) lesson.id + 3000, notif);
					}
				}
			}
		} else if (PreferenceHelper.getInstance(context).getLong("top_lesson", 0L) != gLesson.id) {
			Intent pendingIntent = new Intent(context, CountDownActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					(int) gLesson.id + 3000, pendingIntent,
					PendingIntent.FLAG_ONE_SHOT);

			NotificationManager manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			Notification notif = new Notification(R.drawable.ic_launcher, "",
					System.currentTimeMillis());
			notif.setLatestEventInfo(context,
					"距离" + gLesson.name + "还有2个小时", gLesson.toString(),
					contentIntent);
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			notif.defaults |= Notification.DEFAULT_VIBRATE;
			notif.defaults |= Notification.DEFAULT_LIGHTS;
			manager.notify((int) gLesson.id + 3000, notif);
		}
	}

}
