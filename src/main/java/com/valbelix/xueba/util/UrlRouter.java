/*
 * Turns a URL string into an in-app action. routeUrl checks prefixes in a fixed order: web links
 * first, then the download, payment, duiba, mall and browser routes. Anything else goes to
 * buildRouteIntent, which picks a target activity or limits the intent to this package. The
 * remaining methods build and launch package-installer intents for APK files, and routeUrl and the
 * install helpers catch exceptions so they do not reach the caller.
 */
package com.valbelix.xueba.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.AppDownloader;
import com.valbelix.xueba.entity.App;
import com.valbelix.xueba.task.MoneyRefreshTask;
import com.valbelix.xueba.ui.AlipayActivity;
import com.valbelix.xueba.ui.DuibaActivity;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.WebNativeLikeActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.monitor.MonitorActivity;

import java.util.HashMap;
import java.util.Map;

public class UrlRouter {

    public static void routeUrl(Context context, String url, String from) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // startsWith("http") also matches https and any other string beginning with http, and
            // it is checked before the custom routes.
            if (url.startsWith("http")) {
                WebViewActivity.startWithOptions(context, url, null, true, true, false);
            } else if (url.startsWith("valbelix://app.example/download")) { // 应用下载
                Uri uri = Uri.parse(url);
                String appUrl = uri.getQueryParameter("url");
                String appName = uri.getQueryParameter("name");
                String appId = uri.getQueryParameter("app_id");
                String identifier = uri.getQueryParameter("package");
                // Without a url query parameter nothing happens. name, app_id and package may be
                // null and are copied into the App as they are. The analytics event records the
                // full routed URL.
                if (!TextUtils.isEmpty(appUrl)) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("router", url);
                    Analytics.onEvent(context, "router_download", params);
                    App app = new App();
                    app.name = appName;
                    app.downloadUrl = appUrl;
                    app.appId = appId;
                    app.identifier = identifier;
                    AppDownloader.getInstance().startDownload(context, app);
                }
            } else if (url.startsWith("valbelix://app.example/payment")) {
                Intent intent = new Intent(context, AlipayActivity.class);
                intent.setData(Uri.parse(url));
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK; the duiba and fallback branches use the same guard.
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } else if (url.startsWith("valbelix://app.example/duiba")) {
                Intent intent = new Intent(context, DuibaActivity.class);
                // The incoming URL's query is ignored: the target is always the API host plus
                // /v1/duiba/url with the app version appended, and extra_login is true.
                intent.putExtra("extra_url", BaseApi.appendVersion(context, BaseApi.getHost(context) + "/v1/duiba/url"));
                intent.putExtra("extra_login", true);
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } else if (url.startsWith("valbelix://app.example/mall")) { // 商城
                String mallUrl = BaseApi.buildAuthUrl(context, "/mall");
                Logger.debug("url = " + mallUrl);
                WebNativeLikeActivity.start(context, mallUrl, null, true);

                // The money refresh task starts right after the mall screen is launched.
                new MoneyRefreshTask(context).startTask(new Void[]{});
            } else if (url.startsWith("valbelix://app.example/browser")) {
                Uri uri = Uri.parse(url);
                String webUrl = uri.getQueryParameter("url");
                String title = uri.getQueryParameter("title");
                String shareEnable = uri.getQueryParameter("share_enable");
                String showBottom = uri.getQueryParameter("show_bottom");
                // A missing share_enable or show_bottom defaults to true. A present value is true
                // only when it equals "true" in any letter case, per Boolean.valueOf, so "1" gives
                // false.
                WebViewActivity.start(context, webUrl, title, true,
                        TextUtils.isEmpty(shareEnable) ? true : Boolean.valueOf(shareEnable),
                        false,
                        TextUtils.isEmpty(showBottom) ? true : Boolean.valueOf(showBottom)
                );
            } else {
                Intent intent = buildRouteIntent(context, url);
                // The from extra is added only when non-null, and only on this fallback path.
                if (from != null) {
                    intent.putExtra("from", from);
                }
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            // ActivityNotFoundException and parse errors are printed rather than thrown, so the
            // caller never sees a failed route.
            ex.printStackTrace();
        }
    }

    /**
     * Always returns an ACTION_VIEW intent with url as its data. The four message and chat-list
     * URLs must match exactly and chat/detail matches by prefix; all of them target MainActivity.
     * monitor must also match exactly, so a monitor URL with a query falls through. Other valbelix
     * URLs stay implicit but limited to this package, and any other URL stays fully implicit.
     */
    public static Intent buildRouteIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if ("valbelix://app.example/forum/message".equals(url)) {
            intent.setClass(context, MainActivity.class);
        } else if ("valbelix://app.example/photo/message".equals(url)) {
            intent.setClass(context, MainActivity.class);
        } else if ("valbelix://app.example/chat/list".equals(url)) { // 私信列表
            intent.setClass(context, MainActivity.class);
        } else if ("valbelix://app.example/system/message".equals(url)) { // 系统提醒
            intent.setClass(context, MainActivity.class);
        } else if (url.startsWith("valbelix://app.example/chat/detail")) { // 私信详情
            intent.setClass(context, MainActivity.class);
        } else if ("valbelix://app.example/monitor".equals(url)) {
            intent.setClass(context, MonitorActivity.class);
        } else if (url != null && url.startsWith("valbelix")) {
            intent.setPackage(context.getPackageName());
        }
        return intent;
    }

    public static Intent buildApkInstallIntent(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // filePath goes to Uri.parse unchanged; no scheme is added.
        intent.setDataAndType(Uri.parse(filePath), "application/vnd.android.package-archive");
        return intent;
    }

    public static void installApkFromUrl(Context context, String fileUrl) {
        try {
            // No NEW_TASK flag is set here, unlike installApk, and any failure is dropped without
            // logging.
            context.startActivity(buildApkInstallIntent(fileUrl));
        } catch (Exception ex) {

        }
    }

    public static void installApk(Context context, Uri fileUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // NEW_TASK is always set, so any Context can launch the installer.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
