/*
 * Stand-in for com.selrotor.Drizzle, the entry of the embedded data-collection SDK that stays out
 * of the build (src/main/java/com/selrotor and com/selnofen are excluded). A plain stand-in: start
 * does nothing, so nothing is collected.
 */
package com.selrotor;

import android.content.Context;

public final class Drizzle {

    private Drizzle() {
    }

    public static void start(Context context) {
    }
}
