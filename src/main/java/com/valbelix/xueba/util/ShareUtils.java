/*
 * Finds installed apps to offer as share destinations, sends images, app cards and web pages
 * through the WeChat SDK, and prepares share text and thumbnails. getShareTargets asks the package
 * manager for ACTION_SEND handlers of image and plain-text types. It then filters them by
 * package-name prefix into AboutActivity.ShareTarget entries. Share texts come from a stored share
 * record, or from JSON card templates read from preferences first and a bundled asset second.
 * fillShareTemplate then substitutes study-time and day-count placeholders into them. Each WeChat
 * send creates and registers its own API object, and nothing is kept between calls.
 */
package com.valbelix.xueba.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.CardInfo;
import com.valbelix.xueba.entity.ShareInfo;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.ui.profile.AboutActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareUtils {

    /**
     * Returns the activities that accept ACTION_SEND for any image type; GET_INTENT_FILTERS asks
     * for filter data in each ResolveInfo.
     */
    public static List getImageShareTargets(Context context) {
        List list = new ArrayList();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        PackageManager pm = context.getPackageManager();
        List activities = pm.queryIntentActivities(intent,
                PackageManager.GET_INTENT_FILTERS);
        return activities;
    }

    /**
     * Same query as getImageShareTargets, but for plain text.
     */
    public static List getTextShareTargets(Context context) {
        List list = new ArrayList();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        List activities = pm.queryIntentActivities(intent,
                PackageManager.GET_INTENT_FILTERS);
        return activities;
    }

    /**
     * Entries are added in the order the package manager returned them, image handlers first and
     * then text handlers. Each entry records the package, activity class, loaded label and icon.
     */
    public static List getShareTargets(Context context, boolean isImageShare,
            boolean hasRenren) {
        List list = new ArrayList();
        PackageManager pm = context.getPackageManager();
        List imageTargets = getImageShareTargets(context);
        List textTargets = getTextShareTargets(context);

        AboutActivity.ShareTarget target;
        // When both queries come back empty, nothing is added and an empty list is returned.
        if ((imageTargets != null && imageTargets.size() != 0)
                || (textTargets != null && textTargets.size() != 0)) {
            if (isImageShare) {
                for (Object object : imageTargets) {
                    ResolveInfo ri = (ResolveInfo)object;
                    String packageName = ri.activityInfo.packageName;
                    // These two com.tencent packages are left out even though the prefix check
                    // below would accept them.
                    if ("com.tencent.androidqqmail".equals(packageName)
                            || "com.tencent.mtt".equals(packageName)) {
                        continue;
                    }
                    // Image mode keeps com.tencent apps, the fixed third-party prefixes, and
                    // com.renren apps only when hasRenren is true.
                    if (packageName.startsWith("com.tencent")
                            || isThirdPartyShareApp(packageName)
                            || (hasRenren && packageName
                                    .startsWith("com.renren"))) {
                        target = new AboutActivity.ShareTarget();
                        target.packageName = packageName;
                        target.activityName = ri.activityInfo.name;
                        target.label = ri.loadLabel(pm).toString();
                        target.icon = ri.loadIcon(pm);
                        list.add(target);
                    }
                }

                // Without hasRenren, com.renren apps come from the plain-text handlers instead of
                // the image handlers.
                if (!hasRenren) {
                    for (Object object : textTargets) {
                        ResolveInfo ri = (ResolveInfo)object;
                        String packageName = ri.activityInfo.packageName;
                        if (packageName.startsWith("com.renren")) {
                            target = new AboutActivity.ShareTarget();
                            target.packageName = packageName;
                            target.activityName = ri.activityInfo.name;
                            target.label = ri.loadLabel(pm).toString();
                            target.icon = ri.loadIcon(pm);
                            list.add(target);
                        }
                    }
                }
            } else {
                for (Object object : imageTargets) {
                    ResolveInfo ri = (ResolveInfo)object;
                    String packageName = ri.activityInfo.packageName;
                    // In text mode, only com.tencent.mm packages are taken from the image
                    // handlers.
                    if (packageName.startsWith("com.tencent.mm")) {
                        target = new AboutActivity.ShareTarget();
                        target.packageName = packageName;
                        target.activityName = ri.activityInfo.name;
                        target.label = ri.loadLabel(pm).toString();
                        target.icon = ri.loadIcon(pm);
                        list.add(target);
                    }
                }

                for (Object object : textTargets) {
                    ResolveInfo ri = (ResolveInfo)object;
                    String packageName = ri.activityInfo.packageName;

                    // Messaging apps under com.android.mms are matched first and skip the
                    // remaining checks through continue.
                    if ("com.android.mms".equals(packageName)
                            || packageName.startsWith("com.android.mms")) {
                        target = new AboutActivity.ShareTarget();
                        target.packageName = packageName;
                        target.activityName = ri.activityInfo.name;
                        target.label = ri.loadLabel(pm).toString();
                        target.icon = ri.loadIcon(pm);
                        list.add(target);
                        continue;
                    }

                    // WeChat is already taken from the image targets
                    if ("com.tencent.androidqqmail".equals(packageName)
                            || "com.tencent.mtt".equals(packageName)
                            || "com.tencent.mm".equals(packageName)) {
                        continue;
                    }

                    if (packageName.startsWith("com.tencent")
                            || isThirdPartyShareApp(packageName)
                            || packageName.startsWith("com.renren")) {
                        target = new AboutActivity.ShareTarget();
                        target.packageName = packageName;
                        target.activityName = ri.activityInfo.name;
                        target.label = ri.loadLabel(pm).toString();
                        target.icon = ri.loadIcon(pm);
                        list.add(target);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Null or empty names never match; otherwise a package qualifies by any one of five fixed
     * prefixes.
     */
    public static boolean isThirdPartyShareApp(String packageName) {
        return (!TextUtils.isEmpty(packageName) && (packageName
                .startsWith("com.sina")
                || packageName.startsWith("com.qzone")
                || packageName.startsWith("com.facebook")
                || packageName.startsWith("com.twitter") || packageName
                .startsWith("jp.naver.line.android")));
    }

    /**
     * 分享图片给微信
     * 
     * @param context
     * @param bitmap
     * @param toFriend
     */
    public static void shareImageToWeixin(Context context, Bitmap bitmap,
            boolean toFriend) {
        // Each call builds its own API instance and registers the app id before sending; the true
        // flag turns on signature checking of the WeChat app.
        IWXAPI api = WXAPIFactory.createWXAPI(context,
                "YOUR_WEIXIN_APP_ID", true);
        api.registerApp("YOUR_WEIXIN_APP_ID");

        // The full bitmap is the message body, and a copy scaled to 20% serves as the thumbnail.
        WXImageObject imgObj = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap scaleBitmap = PicUtils.scaleBitmap(bitmap, 0.2f);
        // The true flag has bmpToByteArray recycle the scaled copy after encoding it; the caller's
        // bitmap is a separate object.
        byte[] thumb = Util.bmpToByteArray(scaleBitmap, true);

        msg.thumbData = thumb;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction identifier.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // 0: session (friend), 1: timeline
        req.scene = toFriend ? 0 : 1;
        api.sendReq(req);
    }

    /**
     * 分享应用给微信朋友
     * 
     * @param context
     * @param appName
     * @param description
     */
    public static void shareAppToWeixin(Context context, String appName,
            String description) {
        IWXAPI api = WXAPIFactory.createWXAPI(context,
                "YOUR_WEIXIN_APP_ID", true);
        api.registerApp("YOUR_WEIXIN_APP_ID");

        WXAppExtendObject appObj = new WXAppExtendObject();
        // The app name serves as both the extension info and the message title.
        appObj.extInfo = appName;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = appObj;
        msg.title = appName;
        msg.description = description;

        try {
            // The thumbnail comes from a bundled asset; an IOException while reading it is logged
            // and no request is sent.
            InputStream in = context.getAssets().open(
                    "ic_share_weixin.jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            byte[] thumb = Util.bmpToByteArray(bitmap, true);

            msg.thumbData = thumb;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // Scene 0 is fixed here, so app cards always go to a chat session and never to the
            // timeline.
            req.scene = 0;
            api.sendReq(req);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享网页给微信
     * 
     * @param context
     * @param title
     * @param description
     * @param webUrl
     * @param thumbBitmap
     * @param toFriend
     */
    public static void shareWebpageToWeixin(Context context, String title,
            String description, String webUrl, Bitmap thumbBitmap,
            boolean toFriend) {
        IWXAPI api = WXAPIFactory.createWXAPI(context,
                "YOUR_WEIXIN_APP_ID", true);
        api.registerApp("YOUR_WEIXIN_APP_ID");

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webUrl;

        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;

        try {
            // Any exception while encoding the thumbnail or sending drops the share silently.
            byte[] thumb = Util.bmpToByteArray(thumbBitmap, true);

            msg.thumbData = thumb;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // 0: session (friend), 1: timeline
            req.scene = toFriend ? 0 : 1;
            api.sendReq(req);
        } catch (Exception e) {
            // sharing is skipped on failure
        }
    }

    /**
     * Returns null when recordId is -1, when no user is logged in, or when no record matches the
     * id and the user's type. thisTime is passed on, so a value of -1 leaves the {time_thistime}
     * placeholder unfilled.
     */
    public static ShareInfo getShareRecord(Context context, int thisTime,
            int recordId) {

        if (recordId != -1) {
            User user = AccountManager.getInstance(context).getUser();
            if (user == null) {
                return null;
            }
            ShareInfo share = DaoProvider.getUserDao(context).queryShareInfo(
                    recordId, user.type);
            if (share != null) {
                Log.e("ShareUtils", share.toString());
                // The record's stored text is replaced in place with the filled-in version before
                // it is returned.
                share.shareContent = fillShareTemplate(context, thisTime,
                        share.shareContent);
                return share;
            }
        }
        return null;
    }

    public static CardInfo getShareCard(Context context, int thisTime, CardInfo.CardType type) {
        CardInfo card = null;
        // Templates stored in preferences take priority. The bundled text/sharecard asset is used
        // when there are none, or when they yield no card because of bad JSON, an empty array or
        // an unsupported type.
        String templates = PreferenceHelper.getInstance(context).getString("text_share_card", null);
        if (templates != null) {
            card = parseShareCard(templates, type);
        }
        if (card == null) {
            card = parseShareCard(AppUtils.readAssetText(context, "text/sharecard"), type);
        }
        
        // The chosen card's content has its placeholders filled before it is returned.
        card.content = fillShareTemplate(context, thisTime, card.content);
        
        return card;
    }
    
    /**
     * Maps each supported card type to its JSON array key, then builds a CardInfo from one entry
     * chosen by AppUtils.randomIndex(len). Unsupported types return null at once, and any JSON
     * error is logged and also gives null. Example: STUDY_FAILED reads the study_failed_card
     * array.
     */
    public static CardInfo parseShareCard(String templates, CardInfo.CardType type) {
        JSONArray array = null;
        CardInfo card = null;
        try {
            JSONObject object = new JSONObject(templates);
            if (type == CardInfo.CardType.STUDY_SUCCESS) {
                array = object.getJSONArray("study_succeed_card");
            } else if (type == CardInfo.CardType.SLEEP_FAILED) {
                array = object.getJSONArray("sleep_failed_card");
            } else if (type == CardInfo.CardType.STUDY_FAILED) {
                array = object.getJSONArray("study_failed_card");
            } else if (type == CardInfo.CardType.TOMATO_CARD) {
                array = object.getJSONArray("pomodoro_succeed_card");
            } else {
                return card;
            }
            
            int len = array.length();
            // An empty array leaves card null.
            if (len > 0) {
                int index = AppUtils.randomIndex(len);
                JSONObject cardObject = array.getJSONObject(index);
                card = new CardInfo(cardObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return card;
    }
    
    /**
     * Placeholders are replaced with regex replaceAll, so their braces are escaped and every
     * occurrence is replaced. {time_thistime} is filled only when thisTime is not -1, and the
     * other four placeholders always are. Time values are formatted by
     * TimeUtil.formatMinutesChinese.
     */
    public static String fillShareTemplate(Context context, int thisTime, String templates) {
        String content = templates;

        int todayTime = AppUtils.countNextDayStudy(context);
        int yestodayTime = AppUtils.countPreviousDayStudy(context);
        // Missing preferences default to a total time of 0 and a day count of 1.
        int totalTime = PreferenceHelper.getInstance(context).getInt(
                "user_total_time", 0);
        int dayCount = PreferenceHelper.getInstance(context).getInt(
                "day_count", 1);

        if (thisTime != -1) {
            content = content.replaceAll("\\{time_thistime\\}",
                    TimeUtil.formatMinutesChinese(thisTime));
        }
        content = content.replaceAll("\\{time_today\\}",
                TimeUtil.formatMinutesChinese(todayTime));
        content = content.replaceAll("\\{time_yesterday\\}",
                TimeUtil.formatMinutesChinese(yestodayTime));
        content = content.replaceAll("\\{time_all\\}",
                TimeUtil.formatMinutesChinese(totalTime));

        // Example: a stored day_count of 7 turns {use_day} into "7天".
        content = content.replaceAll("\\{use_day\\}",
                String.valueOf(dayCount) + "天");

        return content;
    }

    /**
     * Prefers the image cached for url, decoded down toward 120x120. If there is no cached file or
     * it fails to decode, the bundled share icon asset is used instead. Null is returned only when
     * that also fails.
     */
    public static Bitmap getShareThumbnail(Context context, String url) {
        Bitmap bitmap = null;
        String filePath = ImageLoaderUtil.getCachedFilePath(context, url);
        if (filePath != null) {
            bitmap = PicUtils.decodeSampledBitmap(context,
                    Uri.fromFile(new File(filePath)), 120, 120, false);
        }
        if (bitmap == null) {
            try {
                InputStream in = context.getAssets().open(
                        "ic_share_weixin.jpg");
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }
}
