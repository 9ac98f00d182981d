/*
 * Carries one app usage entry and maps its fields to database column values.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;

public class AppUsageRecord {
	public int appId;
	public String packageName;
	public int addTime;
	public int finishTime;
	
	/**
	 * Column names differ from field names: packageName goes to app_package and appId to app_id.
	 */
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();
		values.put("app_package", packageName);
		values.put("app_id", appId);
		values.put("add_time", addTime);
		values.put("finish_time", finishTime);
		return values;
	}
}
