/*
 * Implements AlarmDao as a process-wide singleton over the DatabaseAccess obtained from
 * DaoProvider. Each read builds a SELECT naming the columns in DbSchema.AlarmTable.columns and
 * binds its filter as a string argument. Every row becomes an Alarm through its cursor
 * constructor, and the cursor is closed in a finally block. Reads swallow exceptions, so callers
 * get an empty or partial list, or null from getAlarm, rather than an error.
 */
package com.valbelix.xueba.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.Alarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlarmDaoImpl implements AlarmDao {

	private DatabaseAccess database;

	private static AlarmDao instance;

	private AlarmDaoImpl(Context context) {
		this.database = DaoProvider.getDatabaseAccess(context);
	}

	/**
	 * Double-checked creation: the first call's Context builds the instance, and later calls
	 * return it whatever Context they pass.
	 */
	public static AlarmDao getInstance(Context context) {
		if (instance == null) {
			synchronized (AlarmDaoImpl.class) {
				if (instance == null) {
					instance = new AlarmDaoImpl(context);
				}
			}
		}
		return instance;
	}

	@Override
	public long insert(Alarm alarm) {
		return database.insert("alarm_table", alarm.toContentValues());
	}

	@Override
	public List queryAlarms(int alarmType) {
		List alarms = new ArrayList();
		Cursor cursor = null;
		try {
			String sql = "SELECT " + TextUtils.join(",", DbSchema.AlarmTable.columns)
					+ " FROM alarm_table WHERE alarm_type = ? ORDER BY _id ASC";
			cursor = database.query(sql, new String[] { String.valueOf(alarmType) });
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					alarms.add(new Alarm(cursor));
				}
			}
			// A stable sort, so rows end in Alarm's own order and alarms that compare equal keep
			// the _id order from the query; findEnabled and getAlarmsByType skip this and stay in
			// _id order.
			Collections.sort(alarms);
		} catch (Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return alarms;
	}

	@Override
	public List findEnabled() {
		List alarms = new ArrayList();
		Cursor cursor = null;
		try {
			String sql = "SELECT " + TextUtils.join(",", DbSchema.AlarmTable.columns)
					+ " FROM alarm_table WHERE enabled = 1 ORDER BY _id ASC";
			// The argument array is empty because the enabled = 1 filter has no placeholder.
			cursor = database.query(sql, new String[] {});
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					alarms.add(new Alarm(cursor));
				}
			}
		} catch (Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return alarms;
	}

	@Override
	public List getAlarmsByType(int alarmType) {
		List alarms = new ArrayList();
		Cursor cursor = null;
		try {
			String sql = "SELECT " + TextUtils.join(",", DbSchema.AlarmTable.columns)
					+ " FROM alarm_table WHERE enabled = 1 AND alarm_type = ? ORDER BY _id ASC";
			cursor = database.query(sql, new String[] { String.valueOf(alarmType) });
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					alarms.add(new Alarm(cursor));
				}
			}
		} catch (Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return alarms;
	}

	@Override
	public Alarm getAlarm(int id) {
		Alarm alarm = null;
		Cursor cursor = null;
		try {
			// With no matching row or on any exception, alarm stays null, so callers must check
			// for it.
			String sql = "SELECT " + TextUtils.join(",", DbSchema.AlarmTable.columns) + " FROM alarm_table WHERE _id = ? ";
			cursor = database.query(sql, new String[] { String.valueOf(id) });
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					alarm = new Alarm(cursor);
				}
			}
		} catch (Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return alarm;
	}

	@Override
	public void deleteById(int id) {
		database.delete("alarm_table", "_id = ? ", new String[] { String.valueOf(id) });
	}

}
