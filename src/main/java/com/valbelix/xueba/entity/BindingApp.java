/*
 * Reads promoted apps stored as a JSON array string in preferences under "binding_app", and checks
 * the build's UMENG_CHANNEL metadata against a fixed channel set. loadBindingApps parses that
 * string and keeps only entries whose package is not installed. findFirstPic and findFirstPic2
 * scan that filtered list for the first entry whose first or second picture URL already has a
 * cached file.
 */
package com.valbelix.xueba.entity;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingApp {

	public String name;
	public String text1;
	public String text2;
	public String picUrl;
	public String picUrl2;
	public String packageName;
	public String downloadUrl;
	
	/**
	 * Matched exactly, case included, by isSpecialChannel.
	 */
	public static final String[] CHANNELS = {
		"xiaomi", "huawei", "googleplay"
	};
	
	public BindingApp (JSONObject json) {
		name = json.optString("name");
		text1 = json.optString("wenan1");
		text2 = json.optString("wenan2");
		picUrl = json.optString("pic_url");
		picUrl2 = json.optString("pic_url2");
		downloadUrl = json.optString("download_url");
		packageName = json.optString("package");
	}
	
	/**
	 * Re-reads and re-parses the preference on each call; returns null when nothing is stored,
	 * every app is installed, or no picUrl is cached yet.
	 */
	public static BindingApp findFirstPic (Context context) {
		List<BindingApp> bindings = loadBindingApps(context);
		for (BindingApp item : bindings) {
			String picPath = ImageLoaderUtil.getCachedFilePath(context, item.picUrl);
			if (!TextUtils.isEmpty(picPath)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Same scan over picUrl2, so it can return a different entry than findFirstPic.
	 */
	public static BindingApp findFirstPic2 (Context context) {
		List<BindingApp> bindings = loadBindingApps(context);
		for (BindingApp item : bindings) {
			String picPath = ImageLoaderUtil.getCachedFilePath(context, item.picUrl2);
			if (!TextUtils.isEmpty(picPath)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Never returns null: a missing or empty preference gives an empty list, and a JSONException
	 * ends parsing but keeps the entries added before the bad element.
	 */
	public static List<BindingApp> loadBindingApps (Context context) {
		List<BindingApp> bindings = new ArrayList<BindingApp>();
		String bindingsJson = PreferenceHelper.getInstance(context).getString("binding_app", null);
		if (!TextUtils.isEmpty(bindingsJson)) {
			try {
				JSONArray bindingsArr = new JSONArray(bindingsJson);
				for (int i = 0; i < bindingsArr.length(); ++i) {
					// getJSONObject throws for a non-object element, which leaves the loop through
					// the catch below.
					JSONObject item = bindingsArr.getJSONObject(i);
					BindingApp binding = new BindingApp(item);
					if (!PackageUtils.isPackageInstalled(context, binding.packageName)) {
						bindings.add(binding);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bindings;
	}
	
	/**
	 * Returns false when the metadata is absent, because equals against null is false.
	 */
	public static boolean isSpecialChannel (Context context) {
		boolean isSpecial = false;
		String channel = AppUtils.getOwnMetaData(context, "UMENG_CHANNEL");
		for (String arg : CHANNELS) {
			if (arg.equals(channel)) {
				isSpecial = true;
				break;
			}
		}
		return isSpecial;
	}
}
