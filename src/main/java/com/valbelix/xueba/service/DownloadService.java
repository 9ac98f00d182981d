/*
 * Downloads app APKs one at a time from a queue fed by the "app" extra of start intents. enqueue
 * skips URLs already in the queue, and startNext launches a DownloadTask for the head of the queue
 * unless one is already running. The app stays in pending until the task's result handler calls
 * dequeue, which clears currentApp and starts the next download. Each task shows progress and
 * result notifications, installs the file on success and logs an analytics event. When the queue
 * is empty, the service stops itself.
 */
package com.valbelix.xueba.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.valbelix.lib.net.ApiException;
import com.valbelix.lib.net.FileDownloader;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.entity.App;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.UrlRouter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadService extends BaseService {
    /**
     * Apps waiting or downloading. The head is the one in progress and is removed only by dequeue.
     */
    ArrayList pending;
    /**
     * Non-null while a task runs: it is set in onPreExecute and cleared by dequeue.
     */
    App currentApp;
    DownloadTask downloadTask;

    public DownloadService() {
        pending = new ArrayList();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            App app = (App) intent.getParcelableExtra("app");
            if (app != null) {
                enqueue(app);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void enqueue(App app) {
        // Matching is by downloadUrl, so a second request for the same URL, even one that is
        // currently downloading, shows no toast and queues nothing.
        if (!isQueued(app.downloadUrl)) {
            pending.add(app);
            ToastHelper.show(getApplicationContext(), "开始下载：" + app.name);
            startNext();
        }
    }

    public boolean isQueued(String url) {
        Iterator itr = pending.iterator();

        // Returns true at the first App whose downloadUrl equals url; an empty list returns false
        // at once.
        do {
            if (!itr.hasNext()) {
                return false;
            }
        } while (!url.equals(((App) itr.next()).downloadUrl));
        return true;
    }

    public void dequeue(App app) {
        pending.remove(app);
        currentApp = null;
        startNext();
    }

    public void startNext() {
        // This guard keeps downloads serial.
        if (currentApp != null) {
            return;
        }

        if (pending.size() > 0) {
            downloadTask = new DownloadTask(this, (App) pending.get(0));
            downloadTask.execute();
        } else {
            stopSelf();
        }
    }

    public class DownloadTask extends ApiRequest {
        FileDownloader client;
        Context context;
        App app;
        String localPath;
        Map result;
        int notificationId;

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ApiResult) o);
        }

        @Override
        protected Object doInBackground() {
            return downloadApk();
        }

        @Override
        protected void onProgressUpdate(Object[] objects) {
            updateProgress((Integer[]) objects);

        }
        public DownloadTask(Context context, App app) {
            client = new FileDownloader(context);
            this.context = context;
            this.app = app;
            try {
                // Numeric app IDs map to stable notification IDs, so "42" becomes 10042. A
                // non-numeric or null ID throws here, and a value from AppUtils.randomIndex(100)
                // plus 10000 is used instead.
                notificationId = Integer.valueOf(app.appId);
                notificationId = notificationId + 10000;
            } catch (Exception e) {
                notificationId = AppUtils.randomIndex(100);
                notificationId += 10000;
            }
            // Analytics payload. It starts with the URL, and downloadApk fills in result, code and
            // error.
            result = new HashMap();
            result.put("url", app.downloadUrl);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks this app as in progress, so startNext will not launch another task.
            currentApp = app;
            NotificationHelper.showDownloadProgress(context, app.name, notificationId, 0);
        }

        protected ApiResult downloadApk() {
            ApiResult apiResult = null;
            File file;
            String saveDir;
            String saveFileName;

            file = FileConfig.getDownloadDir();
            // A missing download directory gives a failure result, and the analytics map then
            // holds only the URL.
            if (file == null) {
                return ApiResult.of(1);
            }

            saveDir = file.getAbsolutePath();
            // The timestamp gives repeated downloads of the same app distinct file names.
            saveFileName = app.name + "-" + ToastHelper.formatDate("yyyyMMddHHmmss", System.currentTimeMillis()) + ".apk";
            localPath = saveDir + File.separator + saveFileName;
            // The app name comes from the app data, so a name with path parts such as "../" could
            // resolve outside the download directory. Such targets fail before any download
            // starts.
            if (!isInside(file, new File(saveDir, saveFileName))) {
                return ApiResult.of(1);
            }

            try {
                client.download(app.downloadUrl, null, new DownloadProgressListener(this), saveDir, saveFileName);
                result.put("result", "success");
                result.put("code", "200");
                return ApiResult.of(0);
            } catch (Exception e) {
                // On failure, records the code from an ApiException or "-2" for any other
                // exception, reports the error and deletes the partial file.
                result.put("result", "failed");
                if (e instanceof ApiException) {
                    result.put("code", String.valueOf(((ApiException) e).getCode()));
                } else {
                    result.put("code", "-2");
                }
                result.put("error", e.getMessage());
                MobclickAgent.reportError(context, e);
                FileUtils.delete(localPath);
                e.printStackTrace();
                apiResult = ApiResult.of(1);
            }
            return apiResult;
        }

        protected void handleResult(ApiResult apiResult) {
            super.onPostExecute(apiResult);
            // Installation needs both a success result and the file on disk; otherwise a failure
            // toast is shown.
            if (apiResult.type == 0 && FileUtils.exists(localPath)) {
                UrlRouter.installApk(DownloadService.this, Uri.fromFile(new File(localPath)));
            } else {
                ToastHelper.show(DownloadService.this.getApplicationContext(), "下载失败：" + app.name);
            }
            NotificationHelper.showDownloadResult(context, app.name, notificationId,
                    apiResult.type == 0, localPath);
            // Removes this app and starts the next queued download, or stops the service if none
            // is left.
            dequeue(app);
            Analytics.onEvent(context, "download_app_result_new", result);

        }

        protected void updateProgress(Integer... values) {
            // values[0] is the progress shown in the notification.
            NotificationHelper.showDownloadProgress(context, app.name, notificationId, values[0]);
        }

        private boolean isInside(File dir, File target) {
            try {
                String base = dir.getCanonicalPath();
                // The trailing separator stops a sibling such as "/dl2/a.apk" from passing as
                // inside "/dl".
                if (!base.endsWith(File.separator)) {
                    base = base + File.separator;
                }
                return target.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                // Any failure to resolve canonical paths counts as outside.
                return false;
            }
        }

    }


}
