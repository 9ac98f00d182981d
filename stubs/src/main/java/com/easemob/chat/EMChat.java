/*
 * Stand-in for com.easemob.chat.EMChat of the Easemob chat SDK 2.x (not published under this
 * package; the chat server can't be had). Part of a small working replacement kept on the device:
 * init opens its store (see core/EMDBManager) and reads the app key that names the broadcasts.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.easemob.chat.core.EMDBManager;

public class EMChat {

    private static final String TAG = "EMChat";

    /** Manifest meta-data holding the app key, "org#app" as the SDK expects it. */
    private static final String APPKEY_META_DATA = "EASEMOB_APPKEY";

    private static final EMChat instance = new EMChat();

    private volatile Context appContext;
    private volatile String appKey;
    private boolean debugMode;
    private boolean appInited;

    private EMChat() {
    }

    public static EMChat getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        appKey = readAppKey(appContext);
        EMDBManager.a().open(appContext);
        EMChatManager.getInstance().reset();
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * The app tells the SDK its receivers are registered. The stand-in holds nothing back, so this
     * only records it.
     */
    public void setAppInited() {
        appInited = true;
    }

    Context getContext() {
        return appContext;
    }

    /**
     * The app key as it appears in the broadcast actions: "org#app" becomes "org.app". Without the
     * meta-data the package name is used, which no receiver of the app listens for.
     */
    String getAppKeyForActions() {
        String key = appKey;
        if (key == null) {
            Context context = appContext;
            return context == null ? "" : context.getPackageName();
        }
        return key.replace('#', '.');
    }

    private static String readAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString(APPKEY_META_DATA) != null) {
                return info.metaData.getString(APPKEY_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // reported below
        }
        Log.e(TAG, "manifest meta-data " + APPKEY_META_DATA + " is missing");
        return null;
    }
}
