/*
 * Checks RepeatDays, a seven-bit mask with bit 0 for Monday: setting and clearing bits, the text
 * describe gives under the China locale, the boolean array, how many days ahead findNextDay finds
 * the next set day, and that copyFrom copies the mask rather than sharing it.
 */
package com.valbelix.xueba.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

/** The repeat-day mask of an alarm: bits from Monday, the text the alarm screens show, the next day. */
@RunWith(RobolectricTestRunner.class)
public class RepeatDaysTest {
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // The expected describe texts are Chinese, so the default locale is set here and restored
        // after each test.
        Locale.setDefault(Locale.CHINA);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void masksDescribeTheirDaysAndFindTheNextOne() {
        Context context = RuntimeEnvironment.getApplication();
        RepeatDays days = new RepeatDays(0);
        // An empty mask gives a text when the flag is true and an empty string when false.
        assertEquals("一律不", days.describe(context, true));
        assertEquals("", days.describe(context, false));
        assertFalse(days.hasAnyDay());

        days.setBit(0, true);
        days.setBit(2, true);
        // Bits 0 and 2 give 0x01 | 0x04 = 0x05.
        assertEquals(0x05, days.getMask());
        assertEquals("周一, 周三", days.describe(context, true));
        assertArrayEquals(new boolean[] {true, false, true, false, false, false, false}, days.toBooleanArray());
        days.setBit(0, false);
        // With one day left the text takes a different form from the list of several.
        assertEquals("星期三", days.describe(context, true));
        assertEquals("每天", new RepeatDays(0x7F).describe(context, false));
        assertEquals("星期日", new RepeatDays(0x40).describe(context, false));

        Calendar friday = Calendar.getInstance();
        friday.set(2030, Calendar.MARCH, 15);
        assertEquals(Calendar.FRIDAY, friday.get(Calendar.DAY_OF_WEEK));
        RepeatDays monday = new RepeatDays(0x01);
        // From Friday the next Monday is 3 days on; Friday's own bit 0x10 gives 0, Sunday's 0x40
        // gives 2, and an empty mask gives -1.
        assertEquals(3, monday.findNextDay(friday));
        assertEquals(0, new RepeatDays(0x10).findNextDay(friday));
        assertEquals(2, new RepeatDays(0x40).findNextDay(friday));
        assertEquals(-1, new RepeatDays(0).findNextDay(friday));

        RepeatDays copy = new RepeatDays(0);
        copy.copyFrom(monday);
        // Changing the source after copyFrom leaves the copy at 0x01.
        monday.setBit(6, true);
        assertEquals(0x01, copy.getMask());
    }
}
