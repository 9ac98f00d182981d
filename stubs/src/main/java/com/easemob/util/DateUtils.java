/*
 * Stand-in for com.easemob.util.DateUtils of the Easemob chat SDK 2.x (not published under this
 * package). Only the member the app calls.
 */
package com.easemob.util;

public class DateUtils {

    /** Two message times count as close when they are less than 30 seconds apart. */
    private static final long CLOSE_INTERVAL_MS = 30 * 1000L;

    public static boolean isCloseEnough(long time1, long time2) {
        long delta = time1 - time2;
        if (delta < 0) {
            delta = -delta;
        }
        return delta < CLOSE_INTERVAL_MS;
    }
}
