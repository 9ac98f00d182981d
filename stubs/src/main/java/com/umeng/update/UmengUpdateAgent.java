/*
 * Stand-in for com.umeng.update.UmengUpdateAgent of the Umeng update SDK (not published any more;
 * its servers can't be had). A plain stand-in: every check answers "no update" (status 1) to the
 * listener on the main thread, so nothing is ever downloaded and no dialog is shown.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    private static final int STATUS_NO_UPDATE = 1;

    private static volatile UmengUpdateListener updateListener;
    private static volatile UmengDownloadListener downloadListener;
    private static volatile boolean updateOnlyWifi = true;
    private static volatile boolean updateAutoPopup = true;

    /** Back to the SDK's defaults: Wi-Fi only, automatic popup, no listeners. */
    public static void setDefault() {
        updateOnlyWifi = true;
        updateAutoPopup = true;
        updateListener = null;
        downloadListener = null;
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        updateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
        downloadListener = listener;
    }

    public static void update(Context context) {
        answerNoUpdate();
    }

    public static void forceUpdate(Context context) {
        answerNoUpdate();
    }

    /** Never reached here, since no check finds an update. */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }

    private static void answerNoUpdate() {
        final UmengUpdateListener listener = updateListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateReturned(STATUS_NO_UPDATE, new UpdateResponse());
            }
        });
    }
}
