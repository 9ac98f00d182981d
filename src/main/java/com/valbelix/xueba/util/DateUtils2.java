/*
 * Date helpers built on Calendar and SimpleDateFormat, using the default locale and time zone. The
 * core is getNextOccurrence. It parses a start date in the yyyy年MM月dd日 form and compares it with
 * today's midnight, which buildDate builds from the current year, month and day. If the start date
 * is earlier, it is moved forward to the next weekly, monthly or yearly repeat. daysFromToday then
 * turns a date into a whole-day offset from today, and daysUntilRecurring chains the two calls.
 */
package com.valbelix.xueba.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 和日期相关的工具类
 *
 */
@SuppressLint("SimpleDateFormat")
public class DateUtils2 {
	public DateUtils2() {

	}

	public static String getTodayDateString() {
		return formatCurrent("yyyy年MM月dd日");
    }

	public static String getCurrentTimeString() {
		return formatCurrent("HH:mm");
    }

	public static String getTomorrow() {
		Calendar calendar = Calendar.getInstance();
		// Adds one calendar day to now, so month and year boundaries roll over correctly.
		calendar.add(Calendar.DATE, 1);
		return formatDate(calendar.getTime());
	}

	/**
	 * 该日 hour 点整的毫秒时间
	 */
	public static long atHour(Date day, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(day);
		// Keeps the date part of day but replaces its time with hour:00:00.000 local time; hour is
		// on the 24-hour clock.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static String formatCurrent(String formatPat) {
        // A new formatter is built on each call because SimpleDateFormat instances hold mutable
        // state and cannot be shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat(formatPat);
        return sdf.format(new Date());
    }

	public static int getDayOfMonth() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public static int getMonth() {
		// Calendar.MONTH is zero-based, so 1 is added to give values from 1 to 12.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static String formatDayOfMonth(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		return sdf.format(date);
	}

	public static String formatWeekday(Date date) {
		// Pattern E gives the short weekday name in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("E");
		return sdf.format(date);
	}

	public static String formatMonth(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM");
		return sdf.format(date);
	}

	public static Date buildDate(int year, int month, int day) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The fields are joined without padding, so month 3 and day 5 give year-3-5. The
		// yyyy-MM-dd pattern still parses this, because numeric fields accept fewer digits. The
		// result is local midnight of that day.
		String dateString = new String(year + "-" + month + "-" + day);
		return sdf.parse(dateString);
	}

	public static Date parseDateString(String dateString) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		return sdf.parse(dateString);
	}

	public static Date parseDateTime(String dateTime) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		return sdf.parse(dateTime);
	}

	public static String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		return sdf.format(date);
	}

	public static long daysFromToday(Date date) throws ParseException {
		Date today = buildDate(getYear(), getMonth(), getDayOfMonth());
		// The millisecond difference from today's midnight is divided by 86400000 and truncated
		// toward zero. Any time today gives 0, and midnight two days later gives 2.
		return (date.getTime() - today.getTime()) / (1000 * 60 * 60 * 24);
	}

	/**
	 * 计算距离今天循环项的天数
	 * 
	 * @param theDate
	 *            循环项的起始日期
	 * @param loopType
	 *            循环项类型
	 * @return 距离天数
	 * @throws ParseException
	 */
	public static long daysUntilRecurring(String theDate, int loopType)
			throws ParseException {
		return daysFromToday(getNextOccurrence(theDate, loopType));
	}

	/**
	 * 计算循环项的下一次循环日期
	 * 
	 * @param theDate
	 *            循环项的起始日期
	 * @param loopType
	 *            循环项类型
	 * @return 下一次循环日期
	 * @throws ParseException
	 */
	public static Date getNextOccurrence(String theDate, int loopType)
			throws ParseException {
		Calendar calendar = Calendar.getInstance();
		Date nextOccurrence = parseDateString(theDate);
		// Start dates at or after today's midnight are returned unchanged whatever loopType is;
		// only past dates are advanced.
		if (nextOccurrence.getTime() < buildDate(getYear(), getMonth(),
				getDayOfMonth()).getTime()) {
			switch (loopType) {
			case 0:
				// Type 0 leaves a past start date as it is.
				break;
			case 1: // 显示每周
				// daysPassed is positive here. The calendar is set to today's date but keeps the
				// current time of day. Example: a start 10 days ago gives 10 % 7 = 3, so the
				// result is 4 days ahead; a start exactly 14 days ago gives 0, which is today.
				long daysPassed = 0L - daysFromToday(nextOccurrence);
				calendar.set(getYear(), getMonth() - 1, getDayOfMonth());
				// 增加 (7 - 已过天数 % 7) % 7 天，即距离下一次的天数
				calendar.add(Calendar.DATE, (7 - (int) daysPassed % 7) % 7);
				nextOccurrence = calendar.getTime();
				break;
			case 2: // 每月显示
				// Uses the start's day of month in the current month and moves one month on when
				// that day has already passed. Example: start day 5 with today being the 20th
				// gives the 5th of next month.
				calendar.set(getYear(), getMonth() - 1,
						Integer.parseInt(formatDayOfMonth(nextOccurrence)));

				if (Integer.parseInt(formatDayOfMonth(nextOccurrence)) < getDayOfMonth()) {
					calendar.add(Calendar.MONTH, 1);
				}
				nextOccurrence = calendar.getTime();
				break;
			case 3: // 每年显示
				// Uses the start's month and day in the current year and moves one year on when
				// that day has already passed this year.
				calendar.set(getYear(),
						Integer.parseInt(formatMonth(nextOccurrence)) - 1,
						Integer.parseInt(formatDayOfMonth(nextOccurrence)));
				if (Integer.parseInt(formatMonth(nextOccurrence)) < getMonth()
						|| (Integer.parseInt(formatMonth(nextOccurrence)) == getMonth()
						&& Integer.parseInt(formatDayOfMonth(nextOccurrence)) < getDayOfMonth())) {
					calendar.add(Calendar.YEAR, 1);
				}
				nextOccurrence = calendar.getTime();
				break;
			default:
				// Any other loopType turns a past start date into null.
				nextOccurrence = null;
				break;
			}
		}

		return nextOccurrence;
	}
}
