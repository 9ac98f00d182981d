/*
 * Parses a splash entry from JSON and maps it to database column values.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashInfo {
	public String url;
	public int beginTime;
	public int addTime;
	public int endTime;
	public int splashId;
	public String router;
	
	/**
	 * add_time, begin_time, end_time, url and id are required, and any missing or non-numeric one
	 * makes the method return null; router is optional and defaults to an empty string.
	 */
	public static SplashInfo parse(JSONObject jsonObject){
		SplashInfo splashInfo = new SplashInfo();
		
		try {
			splashInfo.addTime = jsonObject.getInt("add_time");
			splashInfo.beginTime = jsonObject.getInt("begin_time");
			splashInfo.endTime = jsonObject.getInt("end_time");
			splashInfo.url = jsonObject.getString("url");
			splashInfo.splashId = jsonObject.getInt("id");
			splashInfo.router = jsonObject.optString("router");
		} catch (JSONException e) {
			e.printStackTrace();
			splashInfo = null;
		}
		
		return splashInfo;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues(8);
		values.put("url", url);
		values.put("begin_time", beginTime);
		values.put("add_time", addTime);
		values.put("end_time", endTime);
		// The JSON id is stored under splash_id.
		values.put("splash_id", splashId);
		values.put("router", router);
		return values;
	}
}
