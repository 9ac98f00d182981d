/*
 * Captures one sleep session, with times compared as seconds, and inserts it into the sleep_record
 * table through DaoProvider.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;
import android.content.Context;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.database.DaoProvider;

public class SleepRecord {
	public int userId = 0;
	/**
	 * Stays -1 until save inserts a row, and also when save skips a short session.
	 */
	public int recordId = -1;
	public int type = 1;
	public int beginTime;
	public int endTime;
	public int finishTime;
	public int status;
	public int sendStatus = 0;
	public String hash;

	public SleepRecord(){
		this.hash = ToastHelper.hash(System.currentTimeMillis() + "-" + Math.random());
	}
	
	/**
	 * For example, beginTime 1000 and finishTime 1059 give 59, so nothing is inserted; 1000 and
	 * 1060 are stored.
	 */
	public void save(Context context){
		// 记录时间小于1分钟不做记录
		if(finishTime - beginTime < 60)
			return;
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("begin_time", beginTime);
		values.put("end_time", endTime);
		values.put("finish_time", finishTime);
		values.put("status", status);
		values.put("sned_status", sendStatus);
		values.put("hash", hash);
		values.put("user_id", userId);
		recordId = (int) DaoProvider.getDatabaseAccess(context).insert("sleep_record", values);
	}
}
