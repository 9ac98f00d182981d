package com.valbelix.xueba.entity;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

/**
 * One app's usage from monitor_app: a single day's row, or sums over a range. icon and label come
 * from the installed package, not from the table.
 */
public class AppUsage {
	public String packageName;
	public String label;
	public Drawable icon;
	public int dayUseTime;
	public int dayUseFrequency;
	public int appDate;

	public AppUsage() {
	}

	/**
	 * Reads app_package, use frequency and use time by position, then app_date when the query
	 * selected it as a fourth column.
	 */
	public AppUsage(Cursor cursor) {
		packageName = cursor.getString(0);
		dayUseFrequency = cursor.getInt(1);
		dayUseTime = cursor.getInt(2);
		if (cursor.getColumnCount() > 3) {
			appDate = cursor.getInt(3);
		}
	}
}
