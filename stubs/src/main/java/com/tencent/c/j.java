/*
 * Stand-in for com.tencent.c.j, an internal class of the Tencent (QQ) Open SDK under its shrunk
 * name (not published under a coordinate that can be had). Only c(Context, String): compares the
 * installed QQ app's version with the given one.
 */
package com.tencent.c;

import android.content.Context;
import android.content.pm.PackageManager;

public class j {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /**
     * Below 0 when QQ is older than version or not installed, 0 when equal, above 0 when newer.
     * Versions compare number by number ("4.10.0" is newer than "4.6.0").
     */
    public static int c(Context context, String version) {
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        if (installed == null) {
            return -1;
        }
        String[] mine = installed.split("\\.");
        String[] theirs = version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int a = i < mine.length ? number(mine[i]) : 0;
            int b = i < theirs.length ? number(theirs[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
