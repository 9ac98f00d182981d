package com.valbelix.xueba;

import android.app.Application;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.ui.chat.EaseMobHelper;
import com.valbelix.xueba.util.DataUpgrader;
import com.valbelix.xueba.util.ImageLoaderUtil;

/**
 * The application: sets up the image loader and the chat SDK, upgrades stored settings and data
 * after a version change, and holds what lives for the whole process.
 */
public class XuebaApplication extends Application {

	private static final String KEY_VERSION_CODE = "app_version_code";

	private static final String KEY_MONITOR_TASK = "monitor_task";

	public ImageLoader imageLoader;

	private boolean splashShown;

	private MonitorTask monitorTask;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoaderUtil.initImageLoader(this);
		imageLoader = ImageLoader.getInstance();
		EaseMobHelper.initEaseMob(this);
		upgradeIfNeeded();
	}

	private void upgradeIfNeeded() {
		int newVersion;
		try {
			newVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		PreferenceHelper preferences = PreferenceHelper.getInstance(this);
		int oldVersion = preferences.getInt(KEY_VERSION_CODE, 0);
		if (oldVersion != 0 && oldVersion != newVersion) {
			DataUpgrader.upgradeSettings(this, oldVersion, newVersion);
			DataUpgrader.upgradeData(this, oldVersion, newVersion);
		}
		preferences.putInt(KEY_VERSION_CODE, newVersion);
	}

	public boolean isSplashShown() {
		return splashShown;
	}

	public void markSplashShown() {
		splashShown = true;
	}

	/** The running study task; it is kept in the preferences too, so a restart can resume it. */
	public MonitorTask getMonitorTask() {
		if (monitorTask == null) {
			monitorTask = MonitorTask.fromJson(PreferenceHelper.getInstance(this).getString(KEY_MONITOR_TASK, null));
		}
		return monitorTask;
	}

	public void setMonitorTask(MonitorTask monitorTask) {
		this.monitorTask = monitorTask;
		PreferenceHelper.getInstance(this).putString(KEY_MONITOR_TASK, monitorTask == null ? null : monitorTask.toJson());
	}
}
