/*
 * Reacts to a download-complete broadcast by looking up the finished DownloadManager row,
 * reporting its status to analytics and, on success, posting a notification that opens the install
 * intent for the local file. onReceive queries the row by the id in the intent. It collects the
 * status, source url, title or failure reason into one params map that is sent as
 * "download_app_result". It hands successful downloads to showDownloadNotification, which also
 * tries to launch the install screen directly.
 */
package com.valbelix.xueba.receiver;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.util.UrlRouter;

import java.util.HashMap;
import java.util.Map;

public class DownloadCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("DownloadCompleteReceiver", "onReceive");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && intent != null) {
			// -1 is the fallback when the extra is absent, so such broadcasts are dropped before
			// any query.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if(downloadId == -1) return;
			
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor cursor = null;
			try {
				cursor = manager.query(query);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
						Logger.debug("DownloadCompleteReceiver", status);

						Map<String, String> params = new HashMap<String, String>();
						params.put("status", String.valueOf(status));
						String url = null;
						// getColumnIndex gives -1 for a missing column, so this read has its own
						// guard; a failure just leaves url null, and the event is sent without it.
						try {
							url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!TextUtils.isEmpty(url)) {
							params.put("url", url);
							Logger.debug("DownloadCompleteReceiver", "url=" + url);
						}

						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							// 下载成功
							String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
							String uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
							Logger.debug("DownloadCompleteReceiver", "title=" + title);
							Logger.debug("DownloadCompleteReceiver", "uri=" + uri);
							// Returning here skips the analytics event, so a successful row
							// without a title or local uri leaves no record; the finally block
							// still closes the cursor.
							if (TextUtils.isEmpty(title) || TextUtils.isEmpty(uri)) {
								return;
							}
							params.put("name", title);
							// Offsetting by 10000 gives each download its own notification id:
							// download 42 gets id 10042.
							showDownloadNotification(context, 10000 + (int) downloadId, title, uri);
						} else if (status == DownloadManager.STATUS_FAILED) {
							int errorCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
							Logger.info("DownloadCompleteReceiver", "error code = " + errorCode);
							params.put("error_code", String.valueOf(errorCode));
							if (!TextUtils.isEmpty(url)) {
								params.put("failed_url", url);
							}
						}

						// Sent for every status read from the row, including pending or running
						// ones, where params hold only the status and possibly the url.
						Analytics.onEvent(context, "download_app_result", params);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit path, including the early return above, so the cursor is
				// always released once it has been obtained.
				ToastHelper.closeQuietly(cursor);
			}
		}
	}

	public void showDownloadNotification(Context context, int notifyId, String title, String uri) {
		NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = UrlRouter.buildApkInstallIntent(uri);
		// With request code 0 and FLAG_UPDATE_CURRENT, an earlier PendingIntent matching this
		// intent is reused with its extras updated rather than a new one being created.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		builder.setTicker(title + " 下载完成");
		builder.setContentTitle(title + " 下载完成");
		builder.setContentText("点击安装");
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent);
		notifManager.notify(notifyId, builder.build());

		// A receiver context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start one
		// from here. Any failure to launch is swallowed, which leaves the notification as the way
		// to install.
		try {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
