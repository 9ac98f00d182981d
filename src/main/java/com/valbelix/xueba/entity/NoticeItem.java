/*
 * Notice record that converts itself to database column values and maps a notice type code to a
 * title string resource.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;

import com.valbelix.xueba.R;

public class NoticeItem {

	public String content;
	public int type;
	public int category;
	// 数据库中的行ID，新插入的数据此值为-1
	public int rowId = -1;
	
	/**
	 * rowId is left out, so only content, type and category are written.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("type", type);
		values.put("category", category);
		return values;
	}
	
	/**
	 * Codes 0 through 5 map to titles; any other code returns -1, which is not a valid resource
	 * ID, so callers must check it before use.
	 */
	public static int getTitleResId(int type) {
		int resId = -1;
		switch (type) {
		case 1:
			resId = R.string.title_get_up;
			break;
		case 0:
			resId = R.string.title_sleep;
			break;
		case 5:
			resId = R.string.study_notif;
			break;
		case 2:
			resId = R.string.studying_notif_title;
			break;
		case 4:
			resId = R.string.study_failed;
			break;
		case 3:
			resId = R.string.study_success;
			break;
		}
		return resId;
	}
}
