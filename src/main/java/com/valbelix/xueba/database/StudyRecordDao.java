/*
 * Stores study session records in the study_record table and answers questions about them per
 * user_id: whether any are waiting to be sent, how long was studied in a time range, and totals
 * per study_state. A single lazily created instance wraps the DatabaseAccess from DaoProvider.
 * Rows are added with insertRecord or rewritten with updateRecord. getRemindersByPackage hands out
 * at most 30 rows with send_status 0 at a time, and updateStatus changes that flag per _id. Read
 * methods catch every exception and fall back to false, zero or an empty result.
 */
package com.valbelix.xueba.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.StudyRecord;

import java.util.ArrayList;
import java.util.List;

public class StudyRecordDao implements ReminderDao {
	private DatabaseAccess database;
	private static ReminderDao instance;
	
	private StudyRecordDao(Context context) {
		this.database = DaoProvider.getDatabaseAccess(context);
	}
	
	/**
	 * Double-checked under the class lock; the first Context passed decides the database, and
	 * later calls get the same instance.
	 */
	public static ReminderDao getInstance(Context context) {
		if(instance == null) {
			synchronized(StudyRecordDao.class) {
				if(instance == null)
					instance = new StudyRecordDao(context);
			}
		}
		return instance;
	}

	/**
	 * Returns true when the given user_id has at least one row with send_status 0, and false on
	 * error.
	 */
	@Override
	public boolean hasPendingRecords(String packageName) {
		Cursor cursor = null;
		try {
			cursor = database.query("SELECT _id FROM study_record WHERE send_status = ? AND user_id = ?", new String[]{String.valueOf(0), packageName});
			if(cursor != null && cursor.getCount() > 0)
				return true;
		} catch (Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return false;
	}

	/**
	 * Duplicate check keyed on begin_time plus user_id; returns false on error as well as when no
	 * row matches.
	 */
	@Override
	public boolean exists(StudyRecord record) {
		Cursor cursor = null;
		try {
			cursor = database.query("SELECT _id FROM study_record WHERE begin_time = ? AND user_id = ?", 
					new String[]{String.valueOf(record.beginTime), String.valueOf(record.userId)});
			if(cursor != null && cursor.getCount() > 0)
				return true;
		} catch (Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return false;
	}

	@Override
	public long insertRecord(StudyRecord record) {
		// Returns whatever DatabaseAccess.insert returns; exceptions are not caught here.
		return database.insert("study_record", record.toContentValues());
	}

	/**
	 * Rewrites the row whose _id is the record's id. Returns false when there is no such row.
	 */
	@Override
	public boolean updateRecord(StudyRecord record) {
		Cursor cursor = null;
		try {
			// This query has no catch, so a failure here reaches the caller, while the finally
			// still closes the cursor before the update runs.
			cursor = database.query("SELECT _id FROM study_record WHERE _id = ?", new String[]{ String.valueOf(record.recordId) });
			if(cursor == null || cursor.getCount() == 0)
				return false;
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		database.update("study_record", record.toContentValues(), "_id=?", new String[]{ String.valueOf(record.recordId) });
		return true;
	}

	@Override
	public List getRemindersByPackage(String packageName) {
		List list = new ArrayList();
		Cursor cursor = null;
		try {
			// The column list comes from DbSchema.StudyRecordColumns so that the
			// StudyRecord(cursor) constructor reads the positions it expects.
			cursor = database.query("SELECT " + TextUtils.join(",", DbSchema.StudyRecordColumns.columns)
					+ " FROM study_record WHERE send_status = ? AND user_id = ? ORDER BY _id ASC LIMIT 30", new String[]{ String.valueOf(0), packageName });
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext())
					list.add(new StudyRecord(cursor));
			}
		} catch (Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return list;
	}

	@Override
	public int[] getStudyStates(String packageName, long beginTime, long endTime) {
		// Slot 0, 1 and 2 hold minutes for study_state 1, 2 and 3; a state with no rows in range
		// stays 0.
		int[] result = new int[3];
		Cursor cursor = null;
		try {
			// Only sessions lying strictly inside the range count: begin_time above beginTime and
			// end_time below endTime.
			String sql = "SELECT sum(finish_time - begin_time), study_state FROM study_record WHERE user_id = ? AND "
					+ "begin_time > ? AND end_time < ? GROUP BY study_state ORDER BY study_state ASC";
			cursor = database.query(sql, new String[]{ packageName, String.valueOf(beginTime), String.valueOf(endTime) });
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					// The summed difference is divided by 60 with integer division, e.g. 150
					// becomes 2.
					int time = cursor.getInt(0) / 60;
					// Rows with any study_state other than 1, 2 or 3 are read but ignored.
					switch(cursor.getInt(1)) {
					case 1:
						result[0] = time;
						break;
					case 2:
						result[1] = time;
						break;
					case 3:
						result[2] = time;
						break;
					}
				}
			}
		} catch(Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return result;
	}

	@Override
	public void updateStatus(int id, int status) {
		ContentValues values = new ContentValues();
		values.put("send_status", status);
		database.update("study_record", values, "_id=?", new String[]{ String.valueOf(id) });
	}

	@Override
	public int countBetween(String packageName, int beginTime, int endTime) {
		int time = 0;
		Cursor cursor = null;
		try {
			// Filters on begin_time only, both bounds strict; rows (10, 70) and (100, 130) give 60
			// + 30 = 90, in the same unit as the stored times.
			cursor = database.query("SELECT begin_time, finish_time FROM study_record WHERE user_id = ? AND begin_time > ? and begin_time < ?", 
					new String[]{ packageName, String.valueOf(beginTime), String.valueOf(endTime) });
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext())
					time += (cursor.getInt(1) - cursor.getInt(0));
			}
		} catch (Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return time;
	}

	@Override
	public void updateStudyState(int studyState) {
		Cursor cursor = null;
		try {
			// Targets the row with the highest _id; when the table is empty, nothing is updated.
			cursor = database.query("SELECT _id FROM study_record ORDER BY _id DESC LIMIT 1", new String[]{});
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				long id = cursor.getLong(0);
				ContentValues values = new ContentValues();
				values.put("study_state", studyState);
				database.update("study_record", values, "_id=?", new String[]{ String.valueOf(id) });
			}
		} catch (Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
	}
}
