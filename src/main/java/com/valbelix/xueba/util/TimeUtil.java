/*
 * Time helpers that work in the device's default time zone through Calendar: same-day and night
 * tests, local-midnight math, and Chinese-labelled formats for durations and timestamps. dayDiff,
 * built on todayStartMillis, decides which branch formatDateTime and formatDateShort take. All
 * date strings come from ToastHelper.formatDate.
 */
package com.valbelix.xueba.util;

import com.valbelix.lib.util.ToastHelper;

import java.util.Calendar;

public class TimeUtil {

    /**
     * Truncates the reference time to its local midnight and tests testTimeMillis against
     * [midnight, midnight + 86,400,000 ms). A time exactly at the next midnight is not the same
     * day.
     */
    public static boolean isSameDay(long referenceTimeMillis, long testTimeMillis) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(referenceTimeMillis);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        long dayBegin = instance.getTimeInMillis();
        return testTimeMillis >= dayBegin && testTimeMillis < dayBegin + 86400000L;
    }

    public static boolean isNightTime(long timeMillis) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(timeMillis);
        int hourOfDay = instance.get(Calendar.HOUR_OF_DAY);
        // Hours 21 through 23 and 0 through 6 count as night, so 06:59 is night and 07:00 is not.
        return (hourOfDay >= 21 && hourOfDay <= 24) || (hourOfDay >= 0 && hourOfDay <= 6);
    }

    public static long todayStartMillis() {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(System.currentTimeMillis());
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis();
    }

    /**
     * Takes seconds, not minutes, and drops leftover seconds: 3725 s gives minute 62, hence
     * "1小时2分钟".
     */
    public static String formatMinutesChinese(int second) {
        int minute = second / 60;
        return minute / 60 + "小时" + minute % 60 + "分钟";
    }

    public static String formatMinutesColon(int second) {
        int minute = second / 60;
        return minute / 60 + " 时 " + minute % 60 + " 分";
    }

    /**
     * pattern receives two int arguments, hours and then minutes past the hour; "%d:%02d" with
     * 3725 s yields "1:02".
     */
    public static String formatDuration(String pattern, int second) {
        int minute = second / 60;
        int hour = minute / 60;
        return String.format(pattern, hour, minute % 60);
    }

    /**
     * Omits zero parts: 3600 s gives "1小时", 3725 s gives "1小时2分钟", and anything under a minute
     * gives "0分钟".
     */
    public static String formatDurationShort(int second) {
        int minute = second / 60;
        int hour = minute / 60;
        int remainedMinute = minute % 60;
        if (hour > 0) {
            if (remainedMinute > 0) {
                return hour + "小时" + remainedMinute + "分钟";
            }
            return hour + "小时";
        }
        return remainedMinute + "分钟";
    }

    /**
     * Shows at most two units. 3725 s gives "1小时2分钟" with the seconds dropped, 3605 s gives
     * "1小时5秒", 125 s gives "2分钟5秒" and 45 s gives "45秒".
     */
    public static String formatSecondsDuration(int second) {
        int minute = second / 60;
        int hour = minute / 60;
        int remainedSecond = second % 60;
        int remainedMinute = minute % 60;
        if (hour > 0) {
            if (remainedMinute > 0) {
                return hour + "小时" + remainedMinute + "分钟";
            }
            return hour + "小时" + remainedSecond + "秒";
        }
        if (remainedMinute > 0) {
            return remainedMinute + "分钟" + remainedSecond + "秒";
        }
        return remainedSecond + "秒";
    }

    /**
     * created_time is in Unix seconds, and a future time gives a negative gap that falls into 刚刚.
     * Gaps of 1 to 10 whole days give N天前, so 864000 s is "10天前". From 11 days on a date is shown,
     * so 950400 s prints MM-dd if created this year and yy-MM-dd otherwise.
     */
    public static String formatRelativeTime(int created_time) {
        String dateTime = "";
        int nowDate = (int) (System.currentTimeMillis() / 1000L);
        int ctin = nowDate - created_time;
        if (ctin < 60) {
            dateTime = "刚刚";
        } else if (ctin < 3600) {
            dateTime = (ctin / 60) + "分钟前";
        } else if (ctin < 86400) {
            dateTime = (ctin / 3600) + "小时前";
        } else if ((ctin / 86400) > 10) {
            Calendar createCalendar = Calendar.getInstance();
            createCalendar.setTimeInMillis(Long.valueOf(created_time) * 1000L);
            int old = createCalendar.get(Calendar.YEAR);
            createCalendar.setTimeInMillis(Long.valueOf(nowDate) * 1000L);
            int now = createCalendar.get(Calendar.YEAR);
            if (old == now) {
                dateTime = ToastHelper.formatDate("MM-dd", Long.valueOf(created_time).longValue() * 1000L);
            } else {
                dateTime = ToastHelper.formatDate("yy-MM-dd", Long.valueOf(created_time).longValue() * 1000L);
            }
        } else {
            dateTime = (ctin / 86400) + "天前";
        }
        return dateTime;
    }

    /**
     * Today shows only HH:mm and yesterday adds 昨天. Two to seven days back show the weekday name.
     * Anything older, or on any later day, shows the full date.
     */
    public static String formatDateTime(long timeMillis) {
        long dayDiff = dayDiff(timeMillis);
        if (dayDiff == 0) {
            return ToastHelper.formatDate("HH:mm", timeMillis);
        } else if (dayDiff <= -1) {
            if (dayDiff == -1) {
                return ToastHelper.formatDate("昨天 HH:mm", timeMillis);
            } else if (dayDiff >= -7) {
                return ToastHelper.formatDate("EEEE HH:mm", timeMillis);
            } else {
                return ToastHelper.formatDate("yyyy年M月d日 HH:mm", timeMillis);
            }
        } else {
            return ToastHelper.formatDate("yyyy年M月d日 HH:mm", timeMillis);
        }
    }

    public static String formatDateShort(long timeMillis) {
        long dayDiff = dayDiff(timeMillis);
        if (dayDiff == 0) {
            return ToastHelper.formatDate("HH:mm", timeMillis);
        } else if (dayDiff <= -1) {
            if (dayDiff == -1) {
                return "昨天";
            } else if (dayDiff >= -7) {
                return ToastHelper.formatDate("EEEE", timeMillis);
            } else {
                return ToastHelper.formatDate("yy/M/d", timeMillis);
            }
        } else {
            return ToastHelper.formatDate("yy/M/d", timeMillis);
        }
    }

    /**
     * Returns the whole-day offset of timeMillis from today's local midnight. Past times round
     * away from zero, so any moment of yesterday is -1. With D = 86,400,000, midnight - 1 ms gives
     * -((0 / D) + 1) = -1, midnight - D also gives -1, and midnight - D - 1 gives -2. Future times
     * truncate, so midnight + D is 1.
     */
    public static long dayDiff(long timeMillis) {
        long currentTimeMillis = todayStartMillis();
        if (timeMillis < currentTimeMillis) {
            return -(((currentTimeMillis - timeMillis - 1) / 86400000L) + 1);
        } else {
            return (timeMillis - currentTimeMillis) / 86400000L;
        }
    }

    /**
     * Returns false when startTime is after endTime; a gap of exactly 24 hours does not count as
     * over.
     */
    public static boolean isGapOver24Hours(long startTime, long endTime) {
        if (startTime <= endTime) {
            if (endTime - startTime > 86400000L) {
                return true;
            }
        }
        return false;
    }

}
