/*
 * Holds a class id and name, filled either from JSON keys or from a database cursor row.
 */
package com.valbelix.xueba.entity.circle;

import android.database.Cursor;

import org.json.JSONObject;

public class ClassInfo {
	public int classId;
	public String className;

	public ClassInfo() {
	}

	public ClassInfo(JSONObject object) {
		classId = object.optInt("class_id");
		className = object.optString("class_name");
	}
	
	/**
	 * Reads by position, so the cursor must sit on a row whose column 0 is the id and column 1 the
	 * name.
	 */
	public ClassInfo(Cursor cursor) {
		classId = cursor.getInt(0);
		className = cursor.getString(1);
	}
}
