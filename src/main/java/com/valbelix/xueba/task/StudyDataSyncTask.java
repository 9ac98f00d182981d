/*
 * Pulls the daily study aggregation from StudyApi and spreads it over preferences, the user record
 * and the database, then downloads the images those records point to. syncStudyData reads the last
 * update time, fetches data since then and, on success, stores averages, ranking and counts before
 * handing sub-objects to saveSplashPics, saveRedDots, saveShareContents and saveTools.
 * cacheShareImages runs last because it reads splash and share image URLs back from the database
 * those methods just filled. onResult then broadcasts a message refresh whenever the red dot step
 * has left "msg_new_more" set.
 */
package com.valbelix.xueba.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.net.FileDownloader;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.DashboardItem;
import com.valbelix.xueba.entity.Exp;
import com.valbelix.xueba.entity.ShareInfo;
import com.valbelix.xueba.entity.SplashInfo;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyDataSyncTask extends BaseApiTask {

    /**
     * The user whose exp is refreshed and saved, and whose uid decides whether the total time may
     * be overwritten.
     */
    private User user;

    public StudyDataSyncTask(Context context, User user) {
        super(context);
        this.user = user;
        setShowToast(false);
    }

    /**
     * Codes: 2 without network, 1 for a null response or any exception, 0 after a full save; a
     * non-null parseResponse result is returned unchanged.
     */
    protected ApiResult syncStudyData() {
        ApiResult result;
        if (!NetworkUtils.isNetworkAvailable(context)) {
            result = ApiResult.of(2);
        } else {
            try {
                // Defaults to 0 on the first sync and moves to the current time only after an
                // accepted reply.
                long lastUpdate = PreferenceHelper.getInstance(context).getLong(
                        "cache_study_average_last_update", 0L);
                StudyApi api = new StudyApi(context);
                HttpResponse response = api.getDailyAggregation(lastUpdate);
                if (response == null) {
                    result = ApiResult.of(1);
                } else {
                    JSONObject json = response.getJson();
                    result = parseResponse(json);
                    if (result == null) {
                        JSONObject data = json.getJSONObject("data");
                        int average = data.optInt("global_average_time_yesterday");
                        int totalTime = data.optInt("time_all");
                        int day = data.optInt("app_use_days");
                        String ranking = data.optString("ranking_yesterday_str");
                        String shareUrl = data.optString("study_share_url");
                        AppUtils.setShareUrl(context, shareUrl);

                        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
                        prefs.putInt("cache_study_average", average);
                        prefs.putLong("cache_study_average_last_update",
                                ToastHelper.getCurrentTime());
                        // The server total is stored only when the user has no pending local task
                        // records; otherwise the stored total stays as it was.
                        if (!DaoProvider.getTaskDao(context).hasPendingRecords(user.uid)) {
                            prefs.putInt("user_total_time", totalTime);
                        }
                        prefs.putString("ranking_yesterday", ranking);
                        prefs.putInt("day_count", day);
                        // 等级
                        JSONObject expJson = data.optJSONObject("exp");
                        if (expJson != null) {
                            Exp exp = new Exp(expJson);
                            user.exp = exp;
                            user.saveLocally(context);
                        }
                        // Each optional section is saved only when present, and the save helpers
                        // catch their own exceptions, so one bad section does not stop the others.
                        JSONObject splashJson = data.optJSONObject("splash_screen");
                        if (splashJson != null) {
                            JSONArray picsJson = splashJson.optJSONArray("pics");
                            saveSplashPics(picsJson);
                        }
                        JSONObject reddotJson = data.optJSONObject("reddot");
                        if (reddotJson != null) {
                            saveRedDots(reddotJson);
                        }
                        JSONObject shareContentJson = data.optJSONObject("copywriting");
                        if (shareContentJson != null) {
                            saveShareContents(shareContentJson);
                        }
                        JSONArray dashboardJson = data.optJSONArray("tool");
                        if (dashboardJson != null) {
                            saveTools(dashboardJson);
                        }
                        // Must follow saveSplashPics and saveShareContents, since it downloads
                        // from the URLs they stored; an exception here reaches the catch and turns
                        // the result into code 1.
                        cacheShareImages();
                        result = ApiResult.of(0);
                    }
                }
            } catch (Exception e) {
                result = ApiResult.of(1);
            }
        }
        return result;
    }

    @Override
    protected Object doInBackground() {
        return syncStudyData();
    }

    @Override
    protected void onPostExecute(Object result) {
        // Calls onResult directly with the cast result; no superclass onPostExecute runs here.
        onResult((ApiResult) result);
    }

    @Override
    protected void onResult(ApiResult result) {
        super.onResult(result);
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        // The flag is only read here, not cleared, so the broadcast repeats on each run while it
        // stays true.
        if (prefs.getBoolean("msg_new_more", false)) {
            // 存在新消息，需要发送广播
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.valbelix.xueba.action.br.REFRESH_MSG"));
        }
    }

    /**
     * Parses each entry with SplashInfo.parse and skips nulls; a null array or a non-object entry
     * throws inside the try and then nothing is saved.
     */
    private void saveSplashPics(JSONArray picsJson) {
        try {
            int length = picsJson.length();
            List<SplashInfo> list = new ArrayList<SplashInfo>(length);
            for (int i = 0; i < length; i++) {
                SplashInfo info = SplashInfo.parse(picsJson.getJSONObject(i));
                if (info != null) {
                    list.add(info);
                }
            }
            DaoProvider.getUserDao(context).saveSplashList(list);
        } catch (Exception e) {
        }
    }

    /**
     * 分析并保存是否存在新的红点
     */
    private void saveRedDots(JSONObject json) {
        // In each section the server reddot_time is stored whatever its value, and flags are
        // raised only when it is greater than the stored time.
        try {
            PreferenceHelper prefs = PreferenceHelper.getInstance(context);
            JSONObject recAppJson = json.optJSONObject("rec_apps");
            if (recAppJson != null) {
                int redDotTime = recAppJson.optInt("reddot_time");
                int lastTime = prefs.getInt("last_time_rec_app", 0);
                prefs.putInt("last_time_rec_app", redDotTime);
                if (lastTime < redDotTime) {
                    prefs.putBoolean("msg_red_dot_app", true);
                    // A stored 0 means the first sync: the app red dot is still set, but
                    // msg_new_more is not.
                    if (lastTime != 0) {
                        prefs.putBoolean("msg_new_more", true);
                    }
                }
            }

            JSONObject msgJson = json.optJSONObject("notification");
            if (msgJson != null) {
                int redDotTime = msgJson.optInt("reddot_time");
                int lastTime = prefs.getInt("last_time_notification", 0);
                prefs.putInt("last_time_notification", redDotTime);
                // Nothing is flagged on the first sync; for example stored 1000 and server 1200
                // sets the three flags, while stored 0 and server 1200 only saves 1200.
                if (lastTime < redDotTime && lastTime != 0) {
                    prefs.putBoolean("msg_new_notification", true);
                    prefs.putBoolean("msg_new_more", true);
                    prefs.putBoolean("msg_dot_setting", true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 解析并保存分享内容数据到数据库
     * 
     * @param shareContentJson
     */
    public void saveShareContents(JSONObject shareContentJson) {
        // Maps each array key to a share type: study_succeed 1, sleep_failed 2, study_failed 3,
        // pomodoro_succeed 4, pomodoro_failed 5, share_record 6; a missing key skips that type's
        // save.
        try {
            JSONArray sleepInfoJson = shareContentJson
                    .optJSONArray("sleep_failed");
            if (sleepInfoJson != null) {
                saveShareList(sleepInfoJson, 2);
            }
            JSONArray successInfoJson = shareContentJson
                    .optJSONArray("study_succeed");
            if (successInfoJson != null) {
                saveShareList(successInfoJson, 1);
            }
            JSONArray timeoutInfoJson = shareContentJson
                    .optJSONArray("pomodoro_failed");
            if (timeoutInfoJson != null) {
                saveShareList(timeoutInfoJson, 5);
            }
            JSONArray timeSuccessJson = shareContentJson
                    .optJSONArray("pomodoro_succeed");
            if (timeSuccessJson != null) {
                saveShareList(timeSuccessJson, 4);
            }
            JSONArray scheduleJson = shareContentJson
                    .optJSONArray("study_failed");
            if (scheduleJson != null) {
                saveShareList(scheduleJson, 3);
            }
            JSONArray timeCreateJson = shareContentJson
                    .optJSONArray("share_record");
            if (timeCreateJson != null) {
                saveShareList(timeCreateJson, 6);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Entries that fail to parse or parse to null are dropped; the rest get the given type and are
     * saved as one list for that type, which may be empty.
     */
    public void saveShareList(JSONArray jsonArray, int type) {
        final int length = jsonArray.length();
        List<ShareInfo> contentList = new ArrayList<ShareInfo>();
        for (int i = 0; i < length; i++) {
            ShareInfo shareInfo = null;
            try {
                shareInfo = ShareInfo.parse(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
            }
            if (shareInfo != null) {
                shareInfo.shareType = type;
                contentList.add(shareInfo);
            }
        }
        Logger.debug("parasShareContent", "length=" + length + ",string="
                + jsonArray.toString());
        DaoProvider.getUserDao(context).saveShareList(contentList, type);
    }

    public void saveTools(JSONArray array) {
        // Orders come from array positions starting at 1, so a skipped entry leaves a gap: three
        // entries with a null middle one give orders 1 and 3.
        try {
            final int length = array.length();
            List<DashboardItem> items = new ArrayList<DashboardItem>();
            for (int i = 0; i < length; i++) {
                DashboardItem dashboardItem = DashboardItem.fromJson(array
                        .getJSONObject(i));
                if (dashboardItem != null) {
                    dashboardItem.itemOrder = i + 1;
                    items.add(dashboardItem);
                }
            }
            // msg_new_dashboard is set only when saveDashboardItems reports true and is never
            // cleared here.
            if (DaoProvider.getUserDao(context).saveDashboardItems(context, items)) {
                // 状态发生更新
                PreferenceHelper.getInstance(context).putBoolean("msg_new_dashboard", true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 同步开机动画图片和分享图片
     */
    private void cacheShareImages() {
        List<String> info = new ArrayList<String>();
        // Does nothing without external storage or a download folder; splash URLs and share
        // picture URLs are gathered into one list, duplicates included.
        if (FileUtils.isExternalStorageAvailable() && FileConfig.getDownloadFolder() != null) {
            List<SplashInfo> splashList = DaoProvider.getUserDao(context)
                    .getSplashList();
            for (SplashInfo splashInfo : splashList) {
            	info.add(splashInfo.url);
            }
            List<String> picUrls = DaoProvider.getUserDao(context).getSharePicUrls();
            info.addAll(picUrls);

            if (info.size() > 0) {
                // 数据库存在分享图片信息
                File downFolder = FileConfig.getDownloadFolder();
                if (downFolder != null) {
                    for (String url : info) {
                    	String picName = ToastHelper
                                .toFileName(url);
                        File picFile = new File(downFolder, picName);
                        // Only missing files are downloaded; an existing file is never compared or
                        // refreshed, and a failed download deletes the target file so no partial
                        // image stays.
                        if (!FileUtils.isFileExists(picFile)) {
                            // 文件不存在，下载文件
                            try {
                                FileDownloader downloader = new FileDownloader(context);
                                downloader.setHost(BaseApi.getHost(context));
                                downloader.download(url, null, null, downFolder.getAbsolutePath(),
                                        picName);
                            } catch (Exception e) {
                                FileUtils.deleteFile(picFile);
                            }
                        }
                    }
                    
                    // 删除不存在于列表中的文件
                    File[] files = downFolder.listFiles();
                    // Pruning runs only when the URL list is non-empty; directories are deleted,
                    // and a file survives only if its name equals toFileName of some listed URL.
                    for (File picFile : files) {
                        if (picFile.isDirectory()) {
                            // 如果文件为文件夹，则删除此目录
                            picFile.delete();
                        } else {
                            boolean needDelete = true;
                            for (String url : info) {
                            	String picName = ToastHelper
                                        .toFileName(url);
                                if (picName.equals(picFile.getName())) {
                                    needDelete = false;
                                }
                            }
                            if (needDelete) {
                                // 此文件不在数据库列表中，需要删除
                                picFile.delete();
                            }
                        }
                    }
                }
            }
        }
    }
}
