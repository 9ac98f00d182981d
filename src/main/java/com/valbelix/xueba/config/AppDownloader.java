/*
 * Starts downloading an app package, choosing between an in-app service, the system
 * DownloadManager and the browser. startDownload checks the network first. With no network it
 * shows a toast, on Wi-Fi it proceeds at once, and on any other network it asks for confirmation
 * in a dialog whose OK button calls handleAppClick. handleAppClick sends an analytics event and
 * records the app with AppStatusChecker so its installation can be detected later. It then picks a
 * download path from the "download_config" preference, and falls back to the browser when storage
 * is unmounted or the chosen path throws.
 */
package com.valbelix.xueba.config;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.entity.App;
import com.valbelix.xueba.service.DownloadService;

import java.io.File;
import java.util.HashMap;

public class AppDownloader {
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	static AppDownloader instance = new AppDownloader();

	public static AppDownloader getInstance() {
		return instance;
	}

	public void startDownload(Context context, App app) {
		if(!NetworkUtils.isConnected(context)) {
			ToastHelper.showToast(context, R.string.http_error_nonetwork);
		} else if(NetworkUtils.getNetworkType(context) == ConnectivityManager.TYPE_WIFI){
			handleAppClick(context, app);
		} else {
			showDownloadDialog(context, app);
		}
	}
	
	public void handleAppClick(Context context, App app) {
		// analytics click_app event
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", app.name);
		params.put("url", app.downloadUrl);
		Analytics.onEvent(context, "click_app", params);

		// Recording needs both an id and a package identifier; a non-numeric id throws
		// NumberFormatException, which is caught so the download still goes ahead, and ids of zero
		// or below are not recorded.
		if(!TextUtils.isEmpty(app.appId) && !TextUtils.isEmpty(app.identifier)) {
			try{
				int appId = Integer.parseInt(app.appId);
				if(appId > 0) {
					AppStatusChecker.getInstance(context).recordApp(appId, app.identifier);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// The default is "custom"; any other stored value selects the system DownloadManager.
		String downloadConfig = PreferenceHelper.getInstance(context).getString("download_config", "custom");
		if(!FileUtils.isSdcardMounted()) {
			openInBrowser(context, app.downloadUrl);
		} else if("custom".equals(downloadConfig)) {
			try {
				downloadWithService(context, app);
			} catch (Exception e) {
				openInBrowser(context, app.downloadUrl);
			}
		} else {
			// DownloadManager appeared in API 9, so older systems go straight to the browser.
			if(Build.VERSION.SDK_INT > 8) {
				try {
					//使用系统下载管理
					downloadWithManager(context, app);
				} catch (Exception e) {
					openInBrowser(context, app.downloadUrl);
				}
			} else {
				openInBrowser(context, app.downloadUrl);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void downloadWithManager(Context context, App app) {
		// A running download of the same URL makes this return without queuing a duplicate or
		// showing a toast.
		if(isDownloading(context, app.downloadUrl)) {
			return;
		}
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Request request = new Request(Uri.parse(app.downloadUrl));
		File dir = FileConfig.getDownloadDir();
		if(dir == null) {
			// Without a download directory nothing is queued and there is no fallback to the
			// browser.
			return;
		}
		request.setTitle(app.name);
		request.setDescription(app.briefIntro);
		request.setMimeType("application/vnd.android.package-archive");
		// The name "Foo" becomes "Foo-" plus a 14-digit timestamp plus ".apk", so repeated
		// downloads of one app land in separate files.
		request.setDestinationUri(Uri.fromFile(
				new File(dir, app.name + "-" + ToastHelper.formatDate("yyyyMMddHHmmss", System.currentTimeMillis()) + ".apk")));

		downloadManager.enqueue(request);
		ToastHelper.showToast(context, "开始下载" + app.name);
	}

	private void downloadWithService(Context context, App app) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("app", app);
		context.startService(intent);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static boolean isDownloading(Context context, String downloadUrl) {
		boolean isDownloading = false;
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Query query = new Query();
		query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (downloadUrl.equals(cursor.getString(cursor
							.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))) {
						isDownloading = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return isDownloading;
	}

	/**
	 * If no activity handles ACTION_VIEW for the URL, startActivity throws and a toast is shown
	 * instead.
	 */
	private static void openInBrowser(Context context, String url) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			context.startActivity(intent);
		}catch(Exception e) {
			ToastHelper.showToast(context, "没有安装下载工具");
		}
	}

	/**
	 * Cancel only closes the dialog; OK goes through DownloadClickListener back into
	 * handleAppClick.
	 */
	private void showDownloadDialog(Context context, App app) {
		Builder builder = new AlertDialog.Builder(context)
			.setTitle(R.string.app_download_dialog_title)
			.setMessage(R.string.app_download_hint)
			.setPositiveButton(context.getString(R.string.btn_ok), new DownloadClickListener(this, context, app))
			.setNegativeButton(context.getString(R.string.btn_cancel), null);
		Dialog dialog = builder.create();
		dialog.show();
	}

}
