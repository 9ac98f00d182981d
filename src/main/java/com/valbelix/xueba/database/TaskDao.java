/*
 * Keeps ShareRecord rows in the task table per user_id: insert adds one, getNotices reads the
 * newest 30 of a task_type, delete removes one by _id, and hasPendingScore reports whether the
 * user has any row at all. One lazily created instance wraps the database access from DaoProvider.
 * The reads return false or an empty list on error, while insert and delete let exceptions
 * through.
 */
package com.valbelix.xueba.database;

import android.content.Context;
import android.database.Cursor;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.ShareRecord;

import java.util.ArrayList;
import java.util.List;

public class TaskDao implements TaskSource {
	private DatabaseAccess database;
	private static TaskSource instance;

	private TaskDao(Context context) {
		this.database = DaoProvider.getDatabaseAccess(context);
	}
	
	public static TaskSource getInstance(Context context) {
		if(instance == null) {
			synchronized(TaskDao.class) {
				if(instance == null)
					instance = new TaskDao(context);
			}
		}
		return instance;
	}
	
	@Override
	public boolean hasPendingScore(String uid) {
		Cursor cursor = null;
		try {
			// Any row for the uid counts, whatever its task_type.
			cursor = database.query("SELECT _id FROM task WHERE user_id = ?", new String[]{uid});
			if(cursor != null && cursor.getCount() > 0)
				return true;
		} catch (Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return false;
	}
	
	@Override
	public long insert(ShareRecord share) {
		return database.insert("task", share.toContentValues());
	}

	@Override
	public List getNotices(String uid, int taskType) {
		List list = new ArrayList();
		Cursor cursor = null;
		try {
			// Highest _id first and capped at 30, so older rows beyond the newest 30 are not
			// returned.
			cursor = database.query("SELECT _id, type, create_time, task_type FROM task WHERE user_id = ? AND task_type = ? ORDER BY _id DESC LIMIT 30",
					new String[]{ uid, String.valueOf(taskType) });
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					ShareRecord share = new ShareRecord();
					share.recordId = cursor.getInt(0);
					share.type = cursor.getString(1);
					share.createTime = cursor.getInt(2);
					share.taskType = cursor.getInt(3);
					list.add(share);
				}
			}
		} catch (Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return list;
	}

	@Override
	public void delete(int taskId) {
		database.delete("task", "_id = ?", new String[]{ String.valueOf(taskId) });
	}
}
