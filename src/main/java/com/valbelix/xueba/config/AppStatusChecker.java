/*
 * Tracks apps the user began downloading and reports them once they are installed. recordApp
 * stores a row for each package that is not yet installed. checkPackages scans when forced or when
 * flagged: it stamps finishTime on rows whose package is now present, and if any were found it
 * schedules a message 45 seconds later. handleMessage then runs reportInstalledApps, which starts
 * a LoginTask for each downloading row whose package is installed. The shared needsRefresh flag
 * tells checkPackages whether a scan is due.
 */
package com.valbelix.xueba.config;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.database.DownloadRecordDao;
import com.valbelix.xueba.entity.AppUsageRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.task.LoginTask;
import com.valbelix.xueba.util.PackageUtils;

import java.util.List;

public class AppStatusChecker implements Handler.Callback {

	private static AppStatusChecker instance = null;

	private Context context;
	private boolean needsRefresh;
	private Handler handler;

	private AppStatusChecker(Context context) {
		// The application context is kept so the singleton does not hold on to an activity.
		this.context = context.getApplicationContext();
		this.needsRefresh = true;
		// The handler takes the looper of the thread that first calls getInstance and delivers its
		// messages to handleMessage.
		handler = new Handler(this);
	}

	public static AppStatusChecker getInstance(Context context) {
		if(instance == null) {
			synchronized (AppStatusChecker.class) {
				if(instance == null) {
					instance = new AppStatusChecker(context);
				}
			}
		}
		return instance;
	}

	public void recordApp(int appId, String packageName) {
		// Installed packages get no row, and an existing row is left unchanged, so repeated clicks
		// keep the first addTime.
		if(PackageUtils.isPackageInstalled(context, packageName)) {
			return;
		}
		if(DownloadRecordDao.getInstance(context).findByPackage(packageName) == null) {
			AppUsageRecord record = new AppUsageRecord();
			record.packageName = packageName;
			record.appId = appId;
			record.addTime = (int) (System.currentTimeMillis() / 1000);
			record.finishTime = 0;
			DownloadRecordDao.getInstance(context).insert(record);
		}
		needsRefresh = true;
	}

	public void reportInstalledApps() {
		User user = AccountManager.getInstance(context).getUser();
		if(user == null) {
			return;
		}
		List<AppUsageRecord> records = DownloadRecordDao.getInstance(context).findDownloading();
		for(AppUsageRecord record : records) {
			Logger.verbose("apppackage", record.packageName);
			// A row with appId 0 cannot be reported, so it is deleted instead.
			if(record.appId == 0) {
				DownloadRecordDao.getInstance(context).deleteByPackage(record.packageName);
				continue;
			}
			if(PackageUtils.isPackageInstalled(context, record.packageName)) {
				Logger.info("app exist");
				new LoginTask(context, user.uid, String.valueOf(record.appId)).start();
			} else {
				Logger.info("app not exist");
			}
		}
	}

	public void checkPackages(boolean forceRefresh) {
		// Without forcing, a scan runs only after recordApp, handleMessage or an earlier scan that
		// found a missing package has set the flag.
		if(!forceRefresh && !needsRefresh) {
			return;
		}
		// The flag is cleared before the user check, so with nobody signed in it stays false until
		// something sets it again.
		needsRefresh = false;
		User user = AccountManager.getInstance(context).getUser();
		if(user == null) {
			return;
		}
		List<AppUsageRecord> records = DownloadRecordDao.getInstance(context).findUnfinished();
		int ts = (int) (System.currentTimeMillis() / 1000);
		boolean hasFinished = false;
		for(AppUsageRecord record : records) {
			Logger.verbose("apppackage", record.packageName);
			if(record.appId == 0) {
				DownloadRecordDao.getInstance(context).deleteByPackage(record.packageName);
				continue;
			}
			if(PackageUtils.isPackageInstalled(context, record.packageName)) {
				Logger.info("app exist");
				hasFinished = true;
				record.finishTime = ts;
				DownloadRecordDao.getInstance(context).update(record);
			} else {
				Logger.info("app not exist");
				// Keeps the flag set so the next unforced call scans again for this package.
				needsRefresh = true;
			}
		}
		if(hasFinished) {
			// 45 * 1000 ms is a 45-second delay before reporting.
			handler.sendEmptyMessageDelayed(0, 45 * 1000);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		reportInstalledApps();
		needsRefresh = true;
		return false;
	}

}
