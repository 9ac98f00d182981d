/*
 * Pins the output of TimeUtil and DateUtils2 to fixed strings and numbers. For each test the
 * default time zone is set to Asia/Shanghai, and it is restored afterwards. Durations are checked
 * on fixed second counts and relative times on offsets from the current clock. Countdown dates are
 * checked on strings built with the same yyyy年MM月dd日 pattern DateUtils2 must return.
 */
package com.valbelix.xueba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** The durations, relative times and countdown days the screens show, from TimeUtil and DateUtils2. */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatsTest {
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // Calendar-day results such as 昨天, dayDiff and the 08:00 of a set date depend on the zone,
        // so it is fixed for the test.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void durationsAreSplitIntoHoursMinutesAndSeconds() {
        // 5400 s is 1 h 30 min, so the pattern gets hours and minutes: 01:30.
        assertEquals("01:30", TimeUtil.formatDuration("%02d:%02d", 5400));
        assertEquals("2小时5分钟", TimeUtil.formatMinutesChinese(7500));
        // 3659 s is 1 h 0 min 59 s; the seconds are dropped, giving 1 时 0 分.
        assertEquals("1 时 0 分", TimeUtil.formatMinutesColon(3659));
        // A zero minute part is left out: 3600 gives 1小时. 3599 drops its 59 seconds to give 59分钟.
        assertEquals("1小时", TimeUtil.formatDurationShort(3600));
        assertEquals("1小时1分钟", TimeUtil.formatDurationShort(3660));
        assertEquals("59分钟", TimeUtil.formatDurationShort(3599));
        // 125 s splits into 2 min 5 s; under a minute, only seconds are shown.
        assertEquals("2分钟5秒", TimeUtil.formatSecondsDuration(125));
        assertEquals("45秒", TimeUtil.formatSecondsDuration(45));
    }

    @Test
    public void timesAreShownRelativeToNow() throws Exception {
        long now = System.currentTimeMillis();
        int nowSeconds = (int) (now / 1000);
        // The extra 5 s in the cases below keeps each value just past its boundary, so the unit
        // cannot round down.
        assertEquals("刚刚", TimeUtil.formatRelativeTime(nowSeconds - 30));
        assertEquals("5分钟前", TimeUtil.formatRelativeTime(nowSeconds - 300));
        assertEquals("3小时前", TimeUtil.formatRelativeTime(nowSeconds - 3 * 3600 - 5));
        assertEquals("4天前", TimeUtil.formatRelativeTime(nowSeconds - 4 * 86400 - 5));
        Calendar longAgo = Calendar.getInstance();
        longAgo.set(2012, Calendar.MARCH, 9, 8, 0);
        // Set only to the minute, the seconds come from the current clock; the year-old date shows
        // as yy-MM-dd.
        assertEquals("12-03-09", TimeUtil.formatRelativeTime((int) (longAgo.getTimeInMillis() / 1000)));
        assertEquals("2012年3月9日 08:00", TimeUtil.formatDateTime(longAgo.getTimeInMillis()));
        assertEquals("12/3/9", TimeUtil.formatDateShort(longAgo.getTimeInMillis()));

        // Noon yesterday is taken as midnight today minus 12 h.
        long yesterdayNoon = TimeUtil.todayStartMillis() - 12 * 3600 * 1000L;
        assertEquals("昨天 12:00", TimeUtil.formatDateTime(yesterdayNoon));
        assertEquals("昨天", TimeUtil.formatDateShort(yesterdayNoon));
        assertEquals(-1, TimeUtil.dayDiff(yesterdayNoon));
        assertTrue(TimeUtil.isSameDay(now, TimeUtil.todayStartMillis()));
        assertFalse(TimeUtil.isSameDay(now, yesterdayNoon));
        assertTrue(TimeUtil.isNightTime(TimeUtil.todayStartMillis() + 22 * 3600 * 1000L));
        assertFalse(TimeUtil.isNightTime(TimeUtil.todayStartMillis() + 12 * 3600 * 1000L));
        // The gap runs from 11:59 yesterday to at least noon tomorrow, so it is over 24 h by at
        // least 24 h 1 min.
        assertTrue(TimeUtil.isGapOver24Hours(yesterdayNoon - 60000, now + 12 * 3600 * 1000L));
        // A second time two days before the first gives false, so the gap is not taken as an
        // absolute value.
        assertFalse(TimeUtil.isGapOver24Hours(now, now - 2 * 86400000L));
    }

    @Test
    public void countdownDatesAreParsedAndCountedFromToday() throws Exception {
        SimpleDateFormat text = new SimpleDateFormat("yyyy年MM月dd日");
        Calendar day = Calendar.getInstance();
        String today = text.format(day.getTime());
        assertEquals(today, DateUtils2.getTodayDateString());
        day.add(Calendar.DATE, 1);
        assertEquals(text.format(day.getTime()), DateUtils2.getTomorrow());
        // From today, +1 gives tomorrow, +9 more gives today+10, and −13 then gives today−3.
        day.add(Calendar.DATE, 9);
        String inTenDays = text.format(day.getTime());
        day.add(Calendar.DATE, -13);
        String threeDaysAgo = text.format(day.getTime());

        assertEquals(0, DateUtils2.daysUntilRecurring(today, 0));
        assertEquals(10, DateUtils2.daysUntilRecurring(inTenDays, 0));
        // A date already passed gives a negative count, here −3.
        assertEquals(-3, DateUtils2.daysUntilRecurring(threeDaysAgo, 0));

        Date parsed = DateUtils2.parseDateTime("2030年06月07日 09:30");
        assertEquals("2030年06月07日", DateUtils2.formatDate(parsed));
        // buildDate's month 6 is June, matching 06 in the string. Although parsed is 09:30, atHour
        // must give exactly 09:00, so the minutes are dropped.
        assertEquals(DateUtils2.buildDate(2030, 6, 7).getTime() + 9 * 3600 * 1000L,
                DateUtils2.atHour(parsed, 9));
    }
}
