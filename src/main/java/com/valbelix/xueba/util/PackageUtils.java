/*
 * Queries the package manager: whether a package is installed, which packages can handle an
 * intent, version names, and launchable user apps. getWhiteListApps first collects launcher
 * packages and drops those in AppMonitor's system lists. It turns each remaining package into a
 * FragmentWhiteList.AppInfo through createWhiteListItem, marks it checked from the saved
 * white_list preference and sorts the list with AppNameComparator. The two parse methods read a
 * JSON array of app descriptions, keep only apps that are not installed, and return null instead
 * of an empty list.
 */
package com.valbelix.xueba.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.App;
import com.valbelix.xueba.entity.AppEntry;
import com.valbelix.xueba.entity.AppInfo;
import com.valbelix.xueba.ui.study.FragmentWhiteList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class PackageUtils {

	/**
	 * 判断某应用是否已安装
	 */
	public static boolean isPackageInstalled(Context context, String pkgName) {
		boolean isInstalled = false;
		if (context == null || TextUtils.isEmpty(pkgName)) {
			return false;
		}

		try {
			// getPackageInfo throws NameNotFoundException for a missing package. Every exception
			// here is swallowed and reads as not installed.
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
					pkgName, 0);
			if (pkgInfo != null) {
				isInstalled = true;
			}
		} catch (Exception e) {
		}
		return isInstalled;
	}

	public static boolean canHandleIntent(Context context, Intent intent) {
		boolean canHandle = false;
		if (null == intent || null == intent) {
			return false;
		}

		try {
			// True when at least one activity resolves the intent; any failure counts as false.
			List packageNames = context.getPackageManager()
					.queryIntentActivities(intent, 0);
			if (packageNames != null && packageNames.size() > 0) {
				canHandle = true;
			}
		} catch (Exception e) {
		}
		return canHandle;
	}

	/**
	 * 根据包名创建一个白名单项
	 */
	public static FragmentWhiteList.AppInfo createWhiteListItem(Context context, String pkgName) {
		FragmentWhiteList.AppInfo item = null;
		try {
			// Loads the label, package name and icon. A package that cannot be found gives null
			// rather than a partly filled item.
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
					pkgName, 0);
			if (pkgInfo != null) {
				item = new FragmentWhiteList.AppInfo();
				item.label = pkgInfo.applicationInfo.loadLabel(
						context.getPackageManager()).toString();
				item.packageName = pkgInfo.packageName;
				item.icon = pkgInfo.applicationInfo.loadIcon(context
						.getPackageManager());
			}
		} catch (Exception e) {
			item = null;
		}
		return item;
	}

	public static String getVersionName(Context context, String pkgName) {
		PackageManager packageManager = context.getPackageManager();
		String versionName = null;
		try {
			// Null when the package is missing, because the exception is swallowed before
			// versionName is read.
			PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	@SuppressWarnings("rawtypes")
	public static List getPackageNamesForIntent(Context context, Intent intent) {
		// A set removes duplicate packages that declare several matching activities, so the list
		// follows HashSet iteration order rather than the resolver's order. Entries without
		// activityInfo or a package name are skipped. On failure, the names gathered so far are
		// still returned.
		HashSet packageNames = new HashSet();
		try {
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo rInfo : resolveInfos) {
				if (rInfo != null && rInfo.activityInfo != null
						&& rInfo.activityInfo.packageName != null) {
					packageNames.add(rInfo.activityInfo.packageName);
				}
			}
		} catch (Exception e) {
		}
		List nameList = new ArrayList(packageNames);
		packageNames.clear();
		return nameList;
	}

	public static List getLaunchableUserApps(Context ctx) {
		// MAIN plus LAUNCHER matches the activities that a launcher shows.
		Intent queryIntent = new Intent("android.intent.action.MAIN", null);
		queryIntent.addCategory("android.intent.category.LAUNCHER");
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(queryIntent,
				0);
		List<AppInfo> appInfos = new ArrayList<AppInfo>(resolveInfos.size());
		for (ResolveInfo rInfo : resolveInfos) {
			try {
				PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo(
						rInfo.activityInfo.packageName, 0);
				// Keeps only packages whose applicationInfo.flags has bit 0 clear. Entries map one
				// to one to resolved activities, with no de-duplication.
				if (pkgInfo != null
						&& (pkgInfo.applicationInfo.flags & 1) == 0) {
					AppInfo appInfo = new AppInfo();
					appInfo.packageName = rInfo.activityInfo.packageName;
					appInfo.name = pkgInfo.applicationInfo.loadLabel(pm)
							.toString();
					appInfo.version = pkgInfo.versionName;
					appInfos.add(appInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return appInfos;
	}

	public static List getWhiteListApps(Context context) {
		// The stored preference has three states. Absent (null) falls back to AppMonitor's default
		// whitelist. An empty string means nothing is checked. Otherwise it is a
		// semicolon-separated package list, so "a.b;c.d" checks those two packages.
		String preferenceWhiteList = PreferenceHelper.getInstance(context).getString(
				"white_list", null);
		List preWhiteList;
		if (preferenceWhiteList != null) {
			if (!TextUtils.isEmpty(preferenceWhiteList)) {
				preWhiteList = Arrays.asList(preferenceWhiteList.split(";"));
			} else {
				preWhiteList = null;
			}
		} else {
			preWhiteList = new ArrayList(
					AppMonitor.getDefaultWhitelist(context));
		}

		List result = new ArrayList();
		Intent intent = new Intent("android.intent.action.MAIN", null);
		intent.addCategory("android.intent.category.LAUNCHER");

		List listLauncherName = getPackageNamesForIntent(context, intent);
		Set unselectableAppSet = AppMonitor.getSystemWhitelist(context);
		Set systemDefaultApp = new HashSet();

		for (String sysApp : AppMonitor.systemApps) {
			systemDefaultApp.add(sysApp);
		}

		for (String launcherName : (List<String>) listLauncherName) {
			// Packages found in either the system whitelist set or AppMonitor.systemApps are left
			// out of the result entirely, not merely unchecked.
			if (unselectableAppSet.contains(launcherName)
					|| systemDefaultApp.contains(launcherName)) {
				continue;
			}
			FragmentWhiteList.AppInfo item = createWhiteListItem(context,
					launcherName);
			// Packages that createWhiteListItem cannot resolve are skipped.
			if (item == null) {
				continue;
			}
			if (preWhiteList != null && preWhiteList.contains(item.packageName)) {
				item.checked = true;
			} else {
				item.checked = false;
			}
			result.add(item);
		}

		// Sorting happens after filtering and compares labels regardless of case.
		Collections.sort(result, new AppNameComparator());
		return result;
	}

	public static List parseNotInstalledApps(Context context, String defaultApps) {
		List appList = null;
		String umeng_channel = AppUtils.getOwnMetaData(context,
				"UMENG_CHANNEL");
		// When the app's channel meta-data equals one particular value, the method returns null
		// without parsing. A missing value counts as different, so parsing proceeds.
		if (TextUtils.isEmpty(umeng_channel) || !"bbk".equals(umeng_channel)) {
			try {
				if (!TextUtils.isEmpty(defaultApps)) {
					JSONArray jArray = new JSONArray(defaultApps);
					int length = jArray.length();
					appList = new ArrayList(length);
					for (int i = 0; i < length; i++) {
						// Each array element must be a JSON object. A malformed element or array
						// discards the whole result through the catch and returns null.
						App app = new App(jArray.getJSONObject(i));
						if (!isPackageInstalled(context, app.identifier)) {
							appList.add(app);
						}
					}
					// An empty result, meaning every listed app is already installed, is reported
					// as null.
					if (appList.size() == 0) {
						appList = null;
					}
				}
			} catch (Exception e) {
				appList = null;
			}

		}
		return appList;
	}

	public static List parseBlockedApps(Context context, String defaultApps) {
		List appList = null;
		String umeng_channel = AppUtils.getOwnMetaData(context,
				"UMENG_CHANNEL");
		boolean isBBK = false;
		if (!TextUtils.isEmpty(umeng_channel) && "bbk".equals(umeng_channel)) {
			isBBK = true;
		}
		try {
			if (!TextUtils.isEmpty(defaultApps)) {
				JSONArray jArray = new JSONArray(defaultApps);
				int length = jArray.length();
				appList = new ArrayList(length);
				for (int i = 0; i < length; i++) {
					AppEntry app = new AppEntry(jArray.getJSONObject(i));
					if (!isPackageInstalled(context, app.identifier)) {
						// Unlike parseNotInstalledApps, the channel check sits inside the loop.
						// With the matching channel nothing is added, so the list ends empty and
						// becomes null, but the JSON is still parsed and each package is still
						// checked.
						if (!isBBK) {
							appList.add(app);
						}
					}
				}
				if (appList.size() == 0) {
					appList = null;
				}
			}
		} catch (Exception e) {
			appList = null;
		}
		return appList;
	}

}
