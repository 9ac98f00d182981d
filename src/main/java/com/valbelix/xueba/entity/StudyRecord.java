/*
 * Models one study session whose times are compared as seconds. A record is created with a user id
 * and filled with times. save then inserts it through the task DAO and adds its length to a
 * running total in preferences. markInvalid later flags the stored row by its id.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.database.DaoProvider;

public class StudyRecord {
	public int recordId;
	public int type;
	public int beginTime;
	public int endTime;
	public int finishTime;
	public int status;
	public int sendStatus;
	public String hash;
	public int userId = 0;
	public int studyState = 0;

	public StudyRecord() {
	}

	/**
	 * recordId -1 marks a record that is not yet saved, and markInvalid relies on it.
	 */
	public StudyRecord(int userId) {
		this.recordId = -1;
		this.type = 1;
		this.sendStatus = 0;
		this.userId = userId;
		this.hash = ToastHelper.hash(System.currentTimeMillis() + "-" + this.userId
				+ "-" + Math.random());
	}

	/**
	 * Reads columns by position 0 to 9, so the query must select id, type, begin, end and finish
	 * times, status, send status, hash, user id and study state in that order.
	 */
	public StudyRecord(Cursor cursor) {
		recordId = cursor.getInt(0);
		type = cursor.getInt(1);
		beginTime = cursor.getInt(2);
		endTime = cursor.getInt(3);
		finishTime = cursor.getInt(4);
		status = cursor.getInt(5);
		sendStatus = cursor.getInt(6);
		hash = cursor.getString(7);
		userId = cursor.getInt(8);
		studyState = cursor.getInt(9);
	}

	/**
	 * Example: begin 1000 and finish 1030 is under 60, so both times become 1000, sendStatus
	 * becomes 1 and the total grows by 0; begin 1000 and finish 2800 adds 1800.
	 */
	public void save(Context context) {
		// 不足1分钟的记录按零时长保存
		if (finishTime - beginTime < 60) {
			finishTime = beginTime;
			endTime = beginTime;
			sendStatus = 1;
		}
		recordId = (int) DaoProvider.getTaskDao(context).insertRecord(this);
		int totalTime = PreferenceHelper.getInstance(context).getInt("user_total_time", 0);
		PreferenceHelper.getInstance(context).putInt("user_total_time",
				totalTime + finishTime - beginTime);
		Logger.log("StudyRecord", "save, time=" + (finishTime - beginTime));
	}

	/**
	 * Leaves out recordId and studyState.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("begin_time", beginTime);
		values.put("end_time", endTime);
		values.put("finish_time", finishTime);
		values.put("status", status);
		values.put("send_status", sendStatus);
		values.put("hash", hash);
		values.put("user_id", userId);
		return values;
	}

	public void markInvalid(Context context) {
		// Sets the stored status to 3, only for a record that has an id.
		if (recordId != -1)
			DaoProvider.getTaskDao(context).updateStatus(recordId, 3);
	}
	

	@Override
	public String toString() {
		return "StudyRecord [id=" + recordId + ", type=" + type
				+ ", beginTime=" + beginTime + ", endTime=" + endTime
				+ ", finishTime=" + finishTime + ", status=" + status
				+ ", sendStatus=" + sendStatus + ", hash=" + hash + ", userId="
				+ userId + ", studyState=" + studyState + "]";
	}
}
