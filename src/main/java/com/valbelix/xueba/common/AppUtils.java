/*
 * Helpers that mostly compute a string or resource once and keep it in a static field for later
 * calls. The WebView user agent, HTTP agent and device-info strings all carry the version name and
 * the channel meta-data value, using "vendor" when the channel is absent; the last two also add
 * the device sign. The share URL comes from preferences first, otherwise it is built from the
 * user's uid or a random number. setShareUrl replaces both the cached and the stored value. The
 * caches are plain statics with no locking and last for the life of the process.
 */
package com.valbelix.xueba.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.XuebaApplication;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.DeviceIdentity;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.util.PackageUtils;

public class AppUtils {

    public static Boolean enabled = false;

    private static String userAgent = null;
    private static String httpAgent = null;
    private static String deviceInfo = null;

    private static Drawable defaultAvatar = null;

    private static String shareUrl = null;
    
    public static XuebaApplication getApp(Context context) {
        // The cast throws ClassCastException unless the application object is a XuebaApplication.
        return (XuebaApplication) context.getApplicationContext();
    }
    
    public static MonitorTask getMonitorTask(Context context) {
        return getApp(context).getMonitorTask();
    }
    
    public static void setMonitorTask(Context context, MonitorTask monitorTask) {
        getApp(context).setMonitorTask(monitorTask);
    }

    // Appends app version and channel to the WebView's default user agent
    public static void applyUserAgent(Context context, WebView webView) {
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            // The agent is built once, from the first WebView's default agent. If that default is
            // empty, userAgent stays null, nothing is set, and the next call tries again. For
            // example, default "X" with version 2.0 and no channel gives "X|xb/1/2.0;vendor".
            if (userAgent == null) {
                String defaultUA = webSettings.getUserAgentString();
                if (!TextUtils.isEmpty(defaultUA)) {
                    String channelId = com.valbelix.xueba.util.AppUtils.getOwnMetaData(context, "UMENG_CHANNEL");
                    String appInfo = "xb/1/" + ToastHelper.getVersionName(context);
                    userAgent = defaultUA + "|" + appInfo + ";" + (channelId == null ? "vendor" : channelId);
                }
            }
            Logger.i("USER_AGENT", userAgent);
            if (!TextUtils.isEmpty(userAgent)) {
                webSettings.setUserAgentString(userAgent);
            }

        }
    }

    public static String getHttpAgent(Context context) {
        // When the http.agent system property is absent, this returns null and leaves the cache
        // empty, so a later call retries.
        if (httpAgent == null) {
            String original = System.getProperty("http.agent");
            if (original != null) {
                String channelId = com.valbelix.xueba.util.AppUtils.getOwnMetaData(context, "UMENG_CHANNEL");
                String appInfo = "xb/1/" + ToastHelper.getVersionName(context);
                httpAgent = original + "|" + appInfo + ";" + (channelId == null ? "vendor" : channelId) + ";" +
                        DeviceIdentity.getDeviceSign(context);
            }
        }
        return httpAgent;
    }

    private static int contentWidth = 0;

    // Screen width minus 25dp, cached after the first call
    public static int getContentWidth(Context context) {
        // Zero means not yet computed, so a result that is itself 0 is recomputed on every call.
        // For example, a 1080px-wide screen where 25dp is 75px gives 1005.
        if (contentWidth != 0) {
            return contentWidth;
        }
        int width = ToastHelper.getScreenWidth(context);
        contentWidth = width - ToastHelper.dipToPx(context, 25.0F);
        return contentWidth;
    }

    public static String getDeviceInfo(Context context) {
        if (deviceInfo == null) {
            String version = ToastHelper.getVersionName(context);
            String channelId = com.valbelix.xueba.util.AppUtils.getOwnMetaData(context, "UMENG_CHANNEL");
            // Pipe-separated fields: platform, version name, channel or "vendor", and device sign.
            deviceInfo = "android|" + version + "|" + (channelId == null ? "vendor" : channelId) + "|" +
                    DeviceIdentity.getDeviceSign(context);
        }
        return deviceInfo;
    }

    public static Drawable getDefaultAvatar(Context context) {
        if (defaultAvatar == null) {
            // The drawable is loaded once, and the same instance is returned to every caller
            // afterwards.
            defaultAvatar = context.getResources().getDrawable(R.drawable.ic_avatar_default);
        }
        return defaultAvatar;
    }
    
    public static String getShareUrl(Context context) {
        if (shareUrl == null) {
            shareUrl = PreferenceHelper.getInstance(context).getString("study_share_url", null);
            // With no stored URL, the fallback uses the session user's uid, or a random 0–99999
            // when signed out. The fallback is kept only in memory and is not saved, so a new
            // process may pick a different random id.
            if (shareUrl == null) {
                if (AccountManager.getInstance(context).isSessionValid()) {
                    shareUrl = "http://studyapp.example/public/share.php?type=qq&uid=" + AccountManager.getInstance(context).getUser().uid;
                } else {
                    shareUrl = "http://studyapp.example/public/share.php?type=qq&uid=" + (int) (Math.random() * 100000.0);
                }
            }
        }
        return shareUrl;
    }
    
    public static void setShareUrl(Context context, String url) {
        // Null or empty URLs are ignored, leaving both the cache and the stored preference
        // unchanged.
        if (!TextUtils.isEmpty(url)) {
            shareUrl = url;
            PreferenceHelper.getInstance(context).putString("study_share_url", url);
        }
    }
}
