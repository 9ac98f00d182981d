/*
 * Builds a filtered list of AppItem entries from a JSON array of app descriptors. The constructor
 * turns each JSON object into an AppItem and drops the earning route on the xiaomi channel. When
 * useZhuanQian is true it also drops the kinds named in the inner comment. An entry whose package
 * is already installed is replaced by the first uninstalled app from its own nested "apps" array,
 * or left out when there is none.
 */
package com.valbelix.xueba.entity;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppList {

	/**
	 * Stays null when the input array is empty, so callers must handle null as well as an empty
	 * list.
	 */
	public List<AppItem> items = null;

	public AppList(JSONArray array, boolean useZhuanQian, Context context) {
		int length = array.length();
		if (length > 0) {
			items = new ArrayList<AppItem>(length);
			// 小米的赚钱我们屏蔽掉！
			boolean isXiaoMiChannel = "xiaomi".equals(AppUtils.getOwnMetaData(
					context, "UMENG_CHANNEL"));
			for (int i = 0; i < length; ++i) {
				// optJSONObject yields null for elements that are not objects, and those elements
				// are skipped.
				JSONObject item = array.optJSONObject(i);
				if (item == null)
					continue;

				AppItem appItem = new AppItem(item, context);
				if (appItem.router == null) {
					continue;
				}
				if (isXiaoMiChannel && "valbelix://app.example/zhuanqian".equals(appItem.router)) {
					continue;
				}
				// when set, app lists, earning pages, downloads and packaged apps are left out
				if (!useZhuanQian
						|| !("valbelix://app.example/apps".equals(appItem.router)
								|| "valbelix://app.example/zhuanqian"
										.equals(appItem.router) || appItem.router
								.startsWith("valbelix://app.example/download") || !TextUtils
									.isEmpty(appItem.packageName))) {
					// Reached with installed true only when useZhuanQian is false, because with it
					// true any entry carrying a package name was excluded above, and installed
					// stays false without one.
					if (appItem.installed) {
						// Looks in the nested "apps" array of the same JSON object, so an
						// installed entry is swapped for an alternative; if every alternative is
						// installed, nothing is added for this entry.
						AppItem unknowApp = AppItem
								.findFirstUninstalled(item, context);
						if (unknowApp != null) {
							items.add(unknowApp);
						}
					} else {
						items.add(appItem);
					}
				}
			}
		}
	}

	public static class AppItem {
		public String name;
		public String icon;
		public String description;
		public String router;
		public boolean needLogin;
		public String title;
		public String packageName;
		public boolean installed = false;

		/**
		 * optString returns "" for missing keys, so the string fields are never null; installed is
		 * checked only when "package" is non-empty and otherwise stays false.
		 */
		public AppItem(JSONObject item, Context context) {
			name = item.optString("name");
			icon = item.optString("icon");
			description = item.optString("description");
			router = item.optString("router");
			needLogin = item.optBoolean("login");
			title = item.optString("title");
			packageName = item.optString("package");
			if (!TextUtils.isEmpty(packageName)) {
				installed = PackageUtils.isPackageInstalled(context,
						packageName);
			}
		}

		/**
		 * Returns null when "apps" is missing, is empty, or holds only non-objects and installed
		 * packages; an element without a package counts as uninstalled, so it wins if reached
		 * first.
		 */
		public static AppItem findFirstUninstalled(JSONObject item,
				Context context) {
			AppItem firstUninstalled = null;
			JSONArray appsArray = item.optJSONArray("apps");
			if (appsArray != null && appsArray.length() > 0) {
				for (int i = 0; i < appsArray.length(); ++i) {
					JSONObject packageItem = appsArray.optJSONObject(i);
					if (packageItem == null) {
						continue;
					}
					AppItem appItem = new AppItem(packageItem, context);
					if (!appItem.installed) {
						firstUninstalled = appItem;
						break;
					}
				}
			}
			return firstUninstalled;
		}
	}
}
