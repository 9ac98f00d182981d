/*
 * Holds an installed app's name, version and package name, and turns them into JSON or a readable
 * string.
 */
package com.valbelix.xueba.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 软件信息
 */
public class AppInfo {
	public String name;
	public String version;
	public String packageName;
	
	/**
	 * Stores the package name under the key "package"; a null field leaves its key out, because
	 * org.json removes a key that is put with null.
	 */
	public JSONObject toJson(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", name);
			jsonObject.put("version", version);
			jsonObject.put("package", packageName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public String toString() {
		return "AppInfo{" +
				"appName='" + name + '\'' +
				", appVersion='" + version + '\'' +
				", appPackage='" + packageName + '\'' +
				'}';
	}
}
