/*
 * Stand-in for com.tencent.android.tpush.XGPushManager of the Tencent XG push SDK (not published
 * under a coordinate that can be had; its push servers can't be had). A plain stand-in:
 * registering, unregistering and setting a tag complete locally, reported to the app's
 * XGPushBaseReceiver the way the SDK reports them (a broadcast of ACTION_FEEDBACK to this app);
 * nothing is ever pushed.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    private XGPushManager() {
    }

    public static void registerPush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("xg_standin", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        feedback(context, XGPushBaseReceiver.FEEDBACK_REGISTER, XGPushBaseReceiver.EXTRA_TOKEN,
                token);
    }

    public static void unregisterPush(Context context) {
        feedback(context, XGPushBaseReceiver.FEEDBACK_UNREGISTER, null, null);
    }

    public static void setTag(Context context, String tagName) {
        feedback(context, XGPushBaseReceiver.FEEDBACK_SET_TAG, XGPushBaseReceiver.EXTRA_TAG,
                tagName);
    }

    private static void feedback(Context context, int type, String key, String value) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, type);
        intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
        if (key != null) {
            intent.putExtra(key, value);
        }
        context.sendBroadcast(intent);
    }
}
