/*
 * Decides which installed apps may stay in the foreground during study and sleep monitoring. When
 * one that isn't allowed is detected, it sends the user to the home screen and shows a hint page
 * or a toast. Allowed package names come from the fixed arrays, from package-manager intent
 * queries and from preferences, and are cached in static sets that are filled on first use.
 * checkSleep and checkStudyMode read the foreground package through getForegroundPackage and test
 * it against those sets. createRecord builds a StudyRecord whose times are derived from a
 * MonitorTask.
 */
package com.valbelix.xueba.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.StudyRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.CheckSleepService;
import com.valbelix.xueba.ui.monitor.MonitorHintActivity;
import com.valbelix.xueba.ui.study.HintActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class AppMonitor {
	
	
	/**
	 * Built by getWhiteList: the user's saved list (or the default whitelist) plus the system
	 * whitelist. It is rebuilt only when force is true.
	 */
	private static Set userWhitelist;
	
	/**
	 * Filled once by getDefaultWhitelist; later edits to the "default_Whitelist" preference are
	 * not picked up while this set is cached.
	 */
	private static Set studyWhitelist;
	/**
	 * Filled once by getSystemWhitelist and never rebuilt here, so apps installed later are not
	 * added until the process restarts.
	 */
	private static Set systemWhitelist;
	/**
	 * Filled once by getSleepWhitelist; unlike the study list, it takes no user or preference
	 * entries.
	 */
	private static Set sleepWhitelist;
	
	//自带的学习软件包名
	public static final String[] studyApps =
		{"com.youdao.dict", "com.youdao.dictpad",
		"com.kingsoft", "com.android.calculator2", "com.liulishuo.engzo",
		"com.merriamwebster", "cn.dict.android.pro", "bingdic.android.activity",
		"com.android.mms", 
		"com.fenbi.android.servant", "com.fenbi.android.essay", "com.fenbi.android.sikao",
		"com.fenbi.android.kyzz", "com.fenbi.android.yijian", "com.fenbi.android.flgw",
		"com.fenbi.android.gaokao", "com.fenbi.android.cjkj", "com.fenbi.android.zqcy",
		"com.yuexue.tifenapp", "com.valbelix.sleep"};
	//系统程序包名
	public static final String[] systemApps =
		{"com.android.certinstaller", "com.android.defcontainer", "com.android.shell",
		"com.android.exchange", "com.android.inputdevices", "com.android.keychain",
		"com.android.sharedstoragebackup", "com.android.vpndialogs",
		"com.android.onetimeinitializer", "com.android.packageinstaller",
		"com.android.location.fused", 
		"com.android.backupconfirm", "com.android.providers.partnerbookmarks",
		"com.android.providers.applications", "com.android.providers.calendar",
		"com.android.providers.drm", "com.android.providers.settings",
		"com.google.android.feedback", "com.google.android.gsf", "com.google.android.gsf.login",
		"com.google.android.location", "com.google.android.gms",
		"com.google.android.backup"};
	/**
	 * Added to the system whitelist only; getSleepWhitelist does not include these packages.
	 */
	public static final String[] coreSystemApps =
		{"com.android.phone", "com.google.android.tts", "com.svox.pico", "com.iflytek.tts",
		"android", "com.google.android.setupwizard", "com.android.providers.telephony",
		"com.android.providers.contacts", "com.google.android.ears", "com.google.android.googlequicksearchbox",
		"com.android.systemui", "com.android.keyguard", "system"};
	//睡眠监控时始终放行的包名
	public static final String[] sleepExemptPackages =
		{"com.android.phone", "com.valbelix.sleep"};
	
	/**
	 * 获取拨号应用包名
	 */
	public static List getDialerApps(Context context) {
		// Collects the packages that can resolve this dial intent, through PackageUtils.
		return PackageUtils.getPackageNamesForIntent(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel://5550100")));
	}
	
	/**
	 * 获取电话应用包名
	 */
	public static List getCallApps(Context context) {
		return PackageUtils.getPackageNamesForIntent(context, new Intent(Intent.ACTION_CALL, Uri.parse("tel://5550100")));
	}
	
	/**
	 * 获取联系人应用包名
	 */
	public static List getContactsApps(Context context) {
		return PackageUtils.getPackageNamesForIntent(context, new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI));
	}
	
	/**
	 * 获取相机应用包名
	 */
	public static List getCameraApps(Context context) {
		Intent cameraAppIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		// Adding the DEFAULT category matches only activities that accept implicit intents.
		cameraAppIntent.addCategory("android.intent.category.DEFAULT");
		return PackageUtils.getPackageNamesForIntent(context, cameraAppIntent);
	}
	
	/**
	 * 获取图库应用包名
	 */
	public static List getGalleryApps(Context context) {
		return PackageUtils.getPackageNamesForIntent(context, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
	}
	
	/**
	 * 获取输入法应用包名
	 */
	public static List getInputMethodPackages(Context context) {
		// A set is used so that a package hosting several input method services is listed once.
		Set inputMethodPackages = new HashSet();
		// Any exception while querying is swallowed, so the caller gets whatever was collected
		// before it, possibly an empty list.
		try {
			Intent inputMethodIntent = new Intent("android.view.InputMethod");
			List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(inputMethodIntent, 0);
			for (ResolveInfo resolveInfo : resolveInfos) {
				if (resolveInfo != null && resolveInfo.serviceInfo != null) {
					if (resolveInfo.serviceInfo.packageName != null)
						inputMethodPackages.add(resolveInfo.serviceInfo.packageName);
				}
			}
		} catch (Exception e) {}
		// Copies the packages into a fresh list, then clears the temporary set.
		List packages = new ArrayList(inputMethodPackages);
		inputMethodPackages.clear();
		return packages;
	}
	
	/**
	 * 默认白名单包名
	 */
	public static Set getDefaultWhitelist(Context context) {
		// Built once per process, in this order: camera apps, gallery apps, the bundled study
		// apps, then extra names from preferences.
		if (studyWhitelist == null) {
			studyWhitelist = new HashSet();
			studyWhitelist.addAll(AppMonitor.getCameraApps(context));
			studyWhitelist.addAll(AppMonitor.getGalleryApps(context));
			for (String packageName : studyApps) {
				studyWhitelist.add(packageName);
			}
			// Expected to hold a JSON array of package-name strings; a null or empty value adds
			// nothing.
			String defaultWhitelist = PreferenceHelper.getInstance(context).getString("default_Whitelist", null);
			if (!TextUtils.isEmpty(defaultWhitelist)) {
				try {
					JSONArray array = new JSONArray(defaultWhitelist);
					for (int i = 0; i < array.length(); i++) {
						// A malformed array or element stops the loop, but names added before the
						// error remain in the set.
						studyWhitelist.add(array.getString(i));
					}
				} catch (Exception e) {
				}
			}
		}
		return studyWhitelist;
	}
	
	/**
	 * 获取桌面程序包名，排除本程序和 com.lbe.security
	 */
	public static List getLauncherPackages(Context context) {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		// Every activity that can act as a home screen, not only the current default launcher.
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(home, PackageManager.GET_INTENT_FILTERS);
		List packageNames = new ArrayList(resInfo.size());
		String packageName = context.getPackageName();
		for (ResolveInfo ri : resInfo) {
			// Skips this app's own package and the one other package named here; every other
			// launcher is returned.
			if (!packageName.equals(ri.activityInfo.packageName) &&
					!"com.lbe.security".equals(ri.activityInfo.packageName)) {
				String launcherPackage = ri.activityInfo.packageName;
				Logger.log("Launcher", launcherPackage);
				packageNames.add(launcherPackage);
			}
		}
		return packageNames;
	}

	/**
	 * 获取系统中铃声管理器的包名
	 */
	public static List getRingtonePickerPackages(Context context) {
		Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// All activities that answer the ringtone-picker action; entries with a null activity or
		// package name are skipped.
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(ringtonePickerIntent, PackageManager.GET_INTENT_FILTERS);
		List packageNames = new ArrayList(resInfo.size());
		for (ResolveInfo ri : resInfo) {
			if (ri != null && ri.activityInfo != null) {
				if (ri.activityInfo.packageName != null)
					packageNames.add(ri.activityInfo.packageName);
			}
		}
		return packageNames;
	}
	
	/**
	 * 跳到手机桌面
	 */
	public static void goHome(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// NEW_TASK is needed because the context is often not an Activity, such as a service;
			// starting an activity from such a context without it fails.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * The preference "white_list" holds names joined by ';'. When it was never saved (null), the
	 * default whitelist is used. When it is saved but empty, only the system whitelist applies.
	 * Example: "a;b" gives {a, b} plus every system-whitelist package. The returned set is the
	 * shared static instance.
	 */
	public static Set getWhiteList(Context context, boolean force) {
		if (force || userWhitelist == null) {
			userWhitelist = new HashSet();
			String list = PreferenceHelper.getInstance(context).getString("white_list", null);
			if (list != null) {
				if (!TextUtils.isEmpty(list)) {
					for (String pack : list.split(";")) {
						userWhitelist.add(pack);
					}
				}
			} else {
				// Copies the default entries, so later changes to userWhitelist do not touch
				// studyWhitelist.
				userWhitelist.addAll(getDefaultWhitelist(context));
			}
			userWhitelist.addAll(getSystemWhitelist(context));
		}
		return userWhitelist;
	}
	
	/**
	 * 不可去除的白名单包名
	 * 主要有如下程序：
	 * 1.当前已安装的Launcher程序
	 * 2.拨号、联系人和输入法程序
	 * 3.本程序
	 * 4.系统核心程序
	 */
	public static Set getSystemWhitelist(Context context) {
		// System entries are always merged into the user whitelist, so removing them from the
		// saved list has no effect.
		if (systemWhitelist == null) {
			systemWhitelist = new HashSet();
			systemWhitelist.addAll(getLauncherPackages(context));
			systemWhitelist.addAll(getDialerApps(context));
			systemWhitelist.addAll(getContactsApps(context));
			systemWhitelist.addAll(getCallApps(context));
			systemWhitelist.addAll(getInputMethodPackages(context));
			systemWhitelist.add(context.getPackageName());
			for (String pack : coreSystemApps) {
				systemWhitelist.add(pack);
			}
		}
		return systemWhitelist;
	}
	
	/**
	 * 睡眠监控时放行的程序列表
	 */
	public static Set getSleepWhitelist(Context context) {
		// Cached after the first call; launchers, dialer, contacts, call, ringtone picker, input
		// method apps and this app make up the list.
		if (sleepWhitelist != null)
			return sleepWhitelist;
		sleepWhitelist = new HashSet();
		//始终放行的程序
		for (String pack : sleepExemptPackages) {
			sleepWhitelist.add(pack);
		}
		//Launcher程序
		sleepWhitelist.addAll(getLauncherPackages(context));
		//拨号联系人程序
		sleepWhitelist.addAll(getDialerApps(context));
		sleepWhitelist.addAll(getContactsApps(context));
		sleepWhitelist.addAll(getCallApps(context));
		//本程序
		sleepWhitelist.add(context.getPackageName());
		//系统铃声管理器
		sleepWhitelist.addAll(getRingtonePickerPackages(context));
		//输入法
		sleepWhitelist.addAll(getInputMethodPackages(context));
		return sleepWhitelist;
	}
	
	/**
	 * 监控程序，转到提示页面的Activity
	 * 
	 * @param appName 程序名称
	 * @param appPackage 程序包名
	 * @param data_mode 提示模式
	 */
	public static void startHintActivity(Context context, String appName, String appPackage, int data_mode) {
		// HintActivity reads the app label, package and mode from these extras.
		Intent appHintIntent = new Intent(context, HintActivity.class);
		appHintIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appHintIntent.putExtra("name", appName);
		appHintIntent.putExtra("appPackage", appPackage);
		appHintIntent.putExtra("data_mode", data_mode);
		context.startActivity(appHintIntent);
	}
	
	/**
	 * 开启监控程序的提示页面
	 */
	public static void startMonitorHint(Context context) {
		Intent monitorHintIntent = new Intent(context, MonitorHintActivity.class);
		monitorHintIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(monitorHintIntent);
	}
	
	/**
	 * 睡眠监控：开始睡眠超过两小时则停止检测；
	 * 否则将不在睡眠白名单中的前台程序退回桌面并提示用户
	 * @param data_mode 为1时显示提示页面，否则只弹出提示
	 */
	public static void checkSleep(Context context, int data_mode) {
		long now = System.currentTimeMillis();
		// When no start time is saved, the default is now, so the limit is not exceeded and
		// monitoring continues.
		long startSleepTimeMill = PreferenceHelper.getInstance(context).getLong("start_sleep_time_mill", now);
		long SLEEP_LIMIT_TIME = 2 * 3600000L;
		// Limit is 7,200,000 ms. Example: start T, now T+7,200,001 ms, so monitoring stops; at
		// exactly T+7,200,000 it still checks.
		if (now > startSleepTimeMill + SLEEP_LIMIT_TIME) {
			// From Lollipop on, stopping is done by sending the "stop_check_service" switch to
			// CheckSleepService. Before that, the repeating alarm broadcast is cancelled instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Intent intent = new Intent(context, CheckSleepService.class);
				intent.putExtra("switch", "stop_check_service");
				context.startService(intent);
			} else {
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent alarmIntent = new Intent("com.valbelix.xueba.action.br.RECEIVER_SLEEP");
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				// AlarmManager.cancel matches alarms by intent action, so this action string must
				// equal the one the alarm was set with.
				am.cancel(pi);
			}
		} else {
			String forgroundPackage = getForegroundPackage(context);
			// A null or empty foreground package, as well as any package in the sleep whitelist,
			// leaves everything untouched.
			if (!TextUtils.isEmpty(forgroundPackage) && !getSleepWhitelist(context).contains(forgroundPackage)) {
				String appName = AppUtils.getAppLabel(context, forgroundPackage);
				// If no label is found, nothing happens, not even the jump to the home screen.
				if (appName != null) {
					AppMonitor.goHome(context);
					Map<String, String> at = new HashMap<String, String>();
					at.put("name", appName);
					// Mode 1 opens HintActivity with its own mode value 2; any other value only
					// shows a toast.
					if (data_mode == 1) {
						at.put("mode", "剽悍");
						AppMonitor.startHintActivity(context, appName, forgroundPackage, 2);
					} else {
						at.put("mode", "温柔");
						ToastHelper.show(context, "请不要玩" + appName);
					}
					Analytics.onEvent(context, "click_app_sleep", at);
				}
			}
		}
	}

	/**
	 * 学习模式：前台程序不在白名单中时退回桌面并显示提示页面
	 */
	public static void checkStudyMode(Context context) {
		String forgroundPackage = getForegroundPackage(context);
		// Uses the cached whitelist (force false), so a changed "white_list" preference applies
		// only after getWhiteList is called with force true.
		if (!TextUtils.isEmpty(forgroundPackage) && !getWhiteList(context, false).contains(forgroundPackage)) {
			String appName = AppUtils.getAppLabel(context, forgroundPackage);
			if (appName != null) {
				AppMonitor.goHome(context);
				Map<String, String> at = new HashMap<String, String>();
				at.put("name", appName);
				// The "study_mode" preference (default 1) only picks the analytics label; the hint
				// page below is always opened with mode 1.
				int data_mode = PreferenceHelper.getInstance(context).getInt("study_mode", 1);
				if (data_mode == 1) {
					at.put("mode", "剽悍");
				} else if (data_mode == 2) {
					at.put("mode", "温柔");
				} else {
					at.put("mode", "坚持");
				}
				AppMonitor.startHintActivity(context, appName, forgroundPackage, 1);
				Analytics.onEvent(context, "click_app_study", at);
			}
		}
	}
	
	/**
	 * Returns null for a null task, for online mode with no user or uid, or when a conflict check
	 * finds an existing record. isOnline ties the record to the user's uid.
	 */
	public static StudyRecord createRecord(Context context, MonitorTask task, boolean isOnline, boolean isCheckConflict) {
		if (task == null) {
			return null;
		}
		Logger.log("generateRecord", "taskType=" + task.type + ", checkUser=" + isOnline + ", checkExist=" + isCheckConflict);
		StudyRecord studyRecord;
		if (isOnline) {
			User user = AccountManager.getInstance(context).getUser();
			if (user == null || user.uid == null) {
				return null;
			}
			studyRecord = new StudyRecord(Integer.valueOf(user.uid));
		} else {
			studyRecord = new StudyRecord();
		}
		// Seconds. The time is clamped into [startTime, endTime]; the start bound is applied last,
		// so it wins if start exceeds end. Example: start 1000, end 2500, now 3000 gives 2500.
		int now = (int) (System.currentTimeMillis() / 1000);
		if (task.endTime < now)
			now = task.endTime;
		if (task.startTime > now)
			now = task.startTime;
		studyRecord.finishTime = now;
		/* 根据任务类型计算记录的起止时间 */
		int tomato_study_time = PreferenceHelper.getInstance(context).getInt("tomato_study_time", 25 * 60); //番茄学习时间
		int tomato_relax_time = PreferenceHelper.getInstance(context).getInt("tomato_relax_time", 5 * 60);	//番茄休息时间
		// Type 1 spans the whole task with status 2; types outside 1 to 4 keep StudyRecord's own
		// begin, end and status.
		if (task.type == 1) {
			studyRecord.beginTime = task.startTime;
			studyRecord.endTime = task.endTime;
			studyRecord.status = 2;
		} else if (task.type == 2) {
			// Steps back over (tomatoNumber - 1) full study-plus-relax cycles. With the defaults
			// (1500 + 300 = 1800), tomatoNumber 3 and start 10000, begin is 10000 - 3600 = 6400.
			// With tomatoNumber 1, begin equals start.
			studyRecord.beginTime = task.startTime - (tomato_study_time + tomato_relax_time) * (task.tomatoNumber - 1);
			studyRecord.endTime = task.endTime;
			studyRecord.status = 2;
		} else if (task.type == 3) {
			// Also subtracts one study period and ends at the clamped finish time. Example:
			// tomatoNumber 3 and start 10000 give 10000 - 3600 - 1500 = 4900, with status 3.
			studyRecord.beginTime = task.startTime - (tomato_relax_time + tomato_study_time) * (task.tomatoNumber - 1) - tomato_study_time;
			studyRecord.endTime = studyRecord.finishTime;
			studyRecord.status = 3;
		} else if (task.type == 4) {
			// Type 4 runs from the task start to the clamped current time, with status 3.
			studyRecord.beginTime = task.startTime;
			studyRecord.finishTime = now;
			studyRecord.endTime = now;
			studyRecord.status = 3;
		}
		// The DAO lookup runs only when both isOnline and isCheckConflict are true.
		if (isOnline && isCheckConflict && DaoProvider.getTaskDao(context).exists(studyRecord)) {
			return null;
		}
		Logger.log("generateRecord", studyRecord.toString());
		return studyRecord;
	}
	
	/**
	 * 获取手机顶端程序ComponentName，无法获取时返回null
	 */
	public static ComponentName getTopActivity(Context context) {
		// Used by getForegroundPackage only below Lollipop; from Lollipop on, getRunningTasks
		// returns limited information.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(1);
	    if (infos.size() == 0) {
	        return null;
	    }
	    ActivityManager.RunningTaskInfo info = infos.get(0);
	    if (info == null) {
	    	return null;
	    }
	    return info.topActivity;
	}

	/**
	 * Returns "" when usage stats are empty, or null when no top task is found (pre-Lollipop).
	 * Callers test with TextUtils.isEmpty, which covers both.
	 */
	public static String getForegroundPackage(Context context) {
		String foregroundPackage = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			long now = System.currentTimeMillis();
			UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			// Looks back only 2000 ms. The list is empty when usage access is not granted, or when
			// no app was used in that window.
			List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 1000 * 2, now);
			if (stats == null || stats.isEmpty()) {
				foregroundPackage = "";
			} else {
				UsageStats freshUsageStats = null;
				for (UsageStats usageStats : stats) {
					// Keeps the entry with the latest last-used time; on a tie the earlier entry
					// stays.
					if (freshUsageStats == null || freshUsageStats.getLastTimeUsed() < usageStats.getLastTimeUsed()) {
						freshUsageStats = usageStats;
					}
				}
				foregroundPackage = freshUsageStats.getPackageName();
			}
		} else {
			ComponentName topactivity = AppMonitor.getTopActivity(context);
		    // A null top activity leaves the result null.
		    if (topactivity != null) {
		    	foregroundPackage = topactivity.getPackageName();
		    }
		}
		return foregroundPackage;
	}

}
