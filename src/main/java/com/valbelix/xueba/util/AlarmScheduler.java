package com.valbelix.xueba.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.database.AlarmDao;
import com.valbelix.xueba.database.AlarmDaoImpl;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.receiver.AlarmWakeUpReceiver;
import com.valbelix.xueba.receiver.CountDownReceiver;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps AlarmManager in step with the alarm table and the countdown lessons.
 *
 * Only the next due alarm is armed, twice over: once as the ALARM_ALERT broadcast that
 * AlarmReceiver handles, and once through AlarmWakeUpReceiver, which forwards the same broadcast.
 * Whichever arrives first cancels the other (cancelWakeupAlarm / cancelAlertAlarm). A snoozed or
 * postponed alarm (preferences pre_snooze_id and pre_snooze_time) takes the place of the next due
 * alarm until it is cleared.
 *
 * Lessons get a reminder two hours before they start (COUNT_DOWN_LESSON, request code
 * lessonId + 103), and two daily schedules: COUNT_DOWN_DAY at 9:00 and COUNT_DOWN_DAY_TOP at
 * midnight.
 */
public class AlarmScheduler {

	private static final String ACTION_ALARM_ALERT = "com.valbelix.xueba.action.br.ALARM_ALERT";
	private static final String ACTION_COUNT_DOWN_DAY = "com.valbelix.xueba.action.br.COUNT_DOWN_DAY";
	private static final String ACTION_COUNT_DOWN_DAY_TOP = "com.valbelix.xueba.action.br.COUNT_DOWN_DAY_TOP";
	private static final String ACTION_COUNT_DOWN_LESSON = "com.valbelix.xueba.action.br.COUNT_DOWN_LESSON";

	private static final String PREF_SNOOZE_ID = "pre_snooze_id";
	private static final String PREF_SNOOZE_TIME = "pre_snooze_time";

	private static final int REQUEST_ALERT = 0;
	private static final int REQUEST_WAKEUP = 1;
	private static final int REQUEST_COUNT_DOWN_TOP = 2999;
	private static final int REQUEST_COUNT_DOWN_DAY = 3000;

	/**
	 * Arms the next alarm: the snoozed one if a snooze is stored, else the enabled alarm that is
	 * due first. One-shot alarms whose time has passed are switched off on the way. With nothing
	 * due, both schedules are cancelled.
	 */
	public static void refreshAlarms(Context context) {
		if (enableSnoozeAlert(context)) {
			return;
		}
		Alarm next = calculateNextAlert(context);
		if (next != null) {
			enableAlert(context, next, next.alarmTime);
		} else {
			cancelAlertAlarm(context);
			cancelWakeupAlarm(context);
		}
	}

	/**
	 * Sets up the countdown schedules: the two daily broadcasts, the pinned lesson's notification
	 * and each lesson's two-hour reminder.
	 */
	public static void initAlarms(Context context) {
		AlarmManager am = alarmManager(context);
		long now = System.currentTimeMillis();
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextTimeOfDay(now, 9),
				AlarmManager.INTERVAL_DAY, countDownIntent(context, REQUEST_COUNT_DOWN_DAY, ACTION_COUNT_DOWN_DAY));
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextTimeOfDay(now, 0),
				AlarmManager.INTERVAL_DAY, countDownIntent(context, REQUEST_COUNT_DOWN_TOP, ACTION_COUNT_DOWN_DAY_TOP));

		NotificationHelper.updateTopLessonNotification(context);
		List<Lesson> lessons = DaoProvider.getAccountDao(context).getAllLessons();
		for (Lesson lesson : lessons) {
			try {
				scheduleLessonCountdown(context, lesson);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores a new alarm, re-arms, and returns its next trigger time in milliseconds.
	 */
	public static long addAlarm(Context context, Alarm alarm) {
		long id = alarmDao(context).insert(alarm);
		alarm.alarmId = (int) id;
		long time = computeTriggerTime(alarm);
		refreshAlarms(context);
		return time;
	}

	/**
	 * Saves an edited alarm, re-arms, and returns its next trigger time in milliseconds. A
	 * disabled alarm loses its snooze.
	 */
	public static long setAlarm(Context context, Alarm alarm) {
		updateAlarm(context, alarm);
		if (!alarm.enabled) {
			clearSnoozeIfMatches(context, alarm.alarmId);
		}
		long time = computeTriggerTime(alarm);
		refreshAlarms(context);
		return time;
	}

	public static void deleteAlarm(Context context, int alarmId) {
		if (alarmId == -1) {
			return;
		}
		clearSnoozeIfMatches(context, alarmId);
		alarmDao(context).deleteById(alarmId);
		refreshAlarms(context);
	}

	/**
	 * Writes the enabled flag only; callers re-arm with refreshAlarms.
	 */
	public static void setAlarmEnabledById(Context context, int alarmId, boolean enabled) {
		Alarm alarm = alarmDao(context).getAlarm(alarmId);
		if (alarm == null) {
			return;
		}
		alarm.enabled = enabled;
		updateAlarm(context, alarm);
		if (!enabled) {
			clearSnoozeIfMatches(context, alarmId);
		}
	}

	/**
	 * Switches off enabled one-shot alarms whose stored time has passed, e.g. after a reboot.
	 */
	public static void disableExpiredAlarms(Context context) {
		long now = System.currentTimeMillis();
		List<Alarm> alarms = alarmDao(context).findEnabled();
		for (Alarm alarm : alarms) {
			if (!alarm.daysOfWeek.hasAnyDay() && alarm.alarmTime != 0 && alarm.alarmTime < now) {
				alarm.enabled = false;
				updateAlarm(context, alarm);
			}
		}
	}

	/**
	 * The next time the alarm's hour and minute come round, tomorrow if that minute has already
	 * begun today, moved on to the next of its repeat days.
	 */
	public static long computeTriggerTime(Alarm alarm) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);
		if (alarm.hour < nowHour || (alarm.hour == nowHour && alarm.minute <= nowMinute)) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, alarm.hour);
		c.set(Calendar.MINUTE, alarm.minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int addDays = alarm.daysOfWeek.findNextDay(c);
		if (addDays > 0) {
			c.add(Calendar.DAY_OF_WEEK, addDays);
		}
		return c.getTimeInMillis();
	}

	/**
	 * The enabled alarm of the given type (1 sleep, 2 get-up, 3 study) that is due first, or null.
	 */
	public static Alarm findNextAlarm(Context context, int alarmType) {
		List<Alarm> alarms = alarmDao(context).getAlarmsByType(alarmType);
		Alarm next = null;
		long nextTime = Long.MAX_VALUE;
		for (Alarm alarm : alarms) {
			long time = computeTriggerTime(alarm);
			if (time < nextTime) {
				nextTime = time;
				next = alarm;
			}
		}
		return next;
	}

	/**
	 * Stores a snooze (the alarm rings again at time) and re-arms. An alarmId of -1 clears it.
	 */
	public static void setSnooze(Context context, int alarmId, long time) {
		if (alarmId == -1) {
			clearSnooze(context);
		} else {
			PreferenceHelper.getInstance(context).putInt(PREF_SNOOZE_ID, alarmId);
			PreferenceHelper.getInstance(context).putLong(PREF_SNOOZE_TIME, time);
		}
		refreshAlarms(context);
	}

	/**
	 * Clears the stored snooze if it belongs to this alarm; callers re-arm with refreshAlarms.
	 */
	public static void clearSnoozeIfMatches(Context context, int alarmId) {
		int snoozeId = PreferenceHelper.getInstance(context).getInt(PREF_SNOOZE_ID, -1);
		if (snoozeId != -1 && snoozeId == alarmId) {
			clearSnooze(context);
		}
	}

	/**
	 * Cancels the schedule aimed at AlarmWakeUpReceiver.
	 */
	public static void cancelWakeupAlarm(Context context) {
		PendingIntent operation = PendingIntent.getBroadcast(context, REQUEST_WAKEUP,
				new Intent(context, AlarmWakeUpReceiver.class), PendingIntent.FLAG_NO_CREATE);
		if (operation != null) {
			alarmManager(context).cancel(operation);
			operation.cancel();
		}
	}

	/**
	 * Cancels the schedule of the ALARM_ALERT broadcast.
	 */
	public static void cancelAlertAlarm(Context context) {
		PendingIntent operation = PendingIntent.getBroadcast(context, REQUEST_ALERT,
				alertIntent(context), PendingIntent.FLAG_NO_CREATE);
		if (operation != null) {
			alarmManager(context).cancel(operation);
			operation.cancel();
		}
	}

	/**
	 * Toast text telling how long until the alarm rings, e.g. "8小时30分钟后起床闹钟响起".
	 */
	public static String buildSnoozeMessage(long delta, int alarmType) {
		long minutes = (delta + 59999L) / 60000L;
		long days = minutes / (24 * 60);
		long hours = (minutes / 60) % 24;
		minutes = minutes % 60;

		StringBuilder text = new StringBuilder();
		if (days > 0) {
			text.append(days).append("天");
		}
		if (hours > 0) {
			text.append(hours).append("小时");
		}
		if (minutes > 0 || text.length() == 0) {
			text.append(minutes).append("分钟");
		}
		text.append("后");
		switch (alarmType) {
		case 1:
			text.append("提醒早睡");
			break;
		case 2:
			text.append("起床闹钟响起");
			break;
		case 3:
			text.append("提醒学习");
			break;
		default:
			text.append("提醒");
			break;
		}
		return text.toString();
	}

	/**
	 * Arms the lesson's reminder two hours before it starts, carrying the lesson under
	 * "intent_lesson". A lesson whose reminder time has passed gets none.
	 */
	public static void scheduleLessonCountdown(Context context, Lesson lesson) throws ParseException {
		long start = DateUtils2.parseDateTime(lesson.date + " " + lesson.time).getTime();
		long triggerTime = start - 2 * 60 * 60 * 1000L;
		Intent intent = new Intent(context, CountDownReceiver.class);
		intent.setAction(ACTION_COUNT_DOWN_LESSON);
		if (triggerTime <= System.currentTimeMillis()) {
			PendingIntent old = PendingIntent.getBroadcast(context, lesson.lessonId + 103, intent,
					PendingIntent.FLAG_NO_CREATE);
			if (old != null) {
				alarmManager(context).cancel(old);
				old.cancel();
			}
			return;
		}
		IntentExtras.putParcelable(intent, "intent_lesson", lesson);
		PendingIntent operation = PendingIntent.getBroadcast(context, lesson.lessonId + 103, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager(context).set(AlarmManager.RTC_WAKEUP, triggerTime, operation);
	}

	private static boolean enableSnoozeAlert(Context context) {
		int snoozeId = PreferenceHelper.getInstance(context).getInt(PREF_SNOOZE_ID, -1);
		if (snoozeId == -1) {
			return false;
		}
		long snoozeTime = PreferenceHelper.getInstance(context).getLong(PREF_SNOOZE_TIME, -1L);
		Alarm alarm = alarmDao(context).getAlarm(snoozeId);
		if (alarm == null) {
			clearSnooze(context);
			return false;
		}
		alarm.alarmTime = snoozeTime;
		enableAlert(context, alarm, snoozeTime);
		return true;
	}

	private static Alarm calculateNextAlert(Context context) {
		long now = System.currentTimeMillis();
		Alarm next = null;
		long nextTime = Long.MAX_VALUE;
		List<Alarm> alarms = alarmDao(context).findEnabled();
		for (Alarm alarm : alarms) {
			long time = alarm.alarmTime;
			if (time == 0) {
				time = computeTriggerTime(alarm);
			} else if (time < now) {
				// A one-shot alarm that was missed is switched off.
				alarm.enabled = false;
				updateAlarm(context, alarm);
				continue;
			}
			if (time < nextTime) {
				nextTime = time;
				next = alarm;
				next.alarmTime = time;
			}
		}
		return next;
	}

	private static void enableAlert(Context context, Alarm alarm, long atTimeInMillis) {
		AlarmManager am = alarmManager(context);

		Intent alert = alertIntent(context);
		IntentExtras.putParcelable(alert, "extra_alarm", alarm);
		am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, PendingIntent.getBroadcast(context,
				REQUEST_ALERT, alert, PendingIntent.FLAG_CANCEL_CURRENT));

		Intent wakeUp = new Intent(context, AlarmWakeUpReceiver.class);
		IntentExtras.putParcelable(wakeUp, "extra_alarm", alarm);
		am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, PendingIntent.getBroadcast(context,
				REQUEST_WAKEUP, wakeUp, PendingIntent.FLAG_CANCEL_CURRENT));
	}

	private static void clearSnooze(Context context) {
		PreferenceHelper.getInstance(context).putInt(PREF_SNOOZE_ID, -1);
		PreferenceHelper.getInstance(context).putLong(PREF_SNOOZE_TIME, -1L);
	}

	private static void updateAlarm(Context context, Alarm alarm) {
		DaoProvider.getDatabaseAccess(context).update("alarm_table", alarm.toContentValues(),
				"_id = ?", new String[] { String.valueOf(alarm.alarmId) });
	}

	private static Intent alertIntent(Context context) {
		Intent intent = new Intent(ACTION_ALARM_ALERT);
		intent.setPackage(context.getPackageName());
		return intent;
	}

	private static PendingIntent countDownIntent(Context context, int requestCode, String action) {
		Intent intent = new Intent(context, CountDownReceiver.class);
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The next moment the clock reads hour:00, today if it is still ahead, else tomorrow.
	 */
	private static long nextTimeOfDay(long now, int hour) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() <= now) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		return c.getTimeInMillis();
	}

	private static AlarmDao alarmDao(Context context) {
		return AlarmDaoImpl.getInstance(context);
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
