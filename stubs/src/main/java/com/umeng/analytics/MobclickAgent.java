/*
 * Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK (its old API is not
 * published under this package; its servers can't be had). A plain stand-in: events and error
 * reports go nowhere, and the online configuration is never fetched.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void setDebugMode(boolean debug) {
    }

    /** Would report uncaught errors; nothing is reported. */
    public static void onError(Context context) {
    }

    public static void reportError(Context context, Throwable error) {
    }
}
