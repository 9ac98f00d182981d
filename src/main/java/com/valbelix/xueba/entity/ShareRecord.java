/*
 * Describes one share record and maps it to database column values.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;

public class ShareRecord {
	public int recordId;
	public String type;
	public int taskType = 1;
	public int createTime;
	public String userId;
	
	public ShareRecord(){
		this.type = "share";
		// Creation time in whole seconds since the epoch, truncated to int.
		this.createTime = (int) (System.currentTimeMillis() / 1000);
	}
	
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("create_time", createTime);
		values.put("task_type", taskType);
		values.put("user_id", userId);
		
		return values;
	}
}
