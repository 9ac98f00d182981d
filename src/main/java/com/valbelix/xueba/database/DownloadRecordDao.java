/*
 * Keeps app download records in a separate SQLite file, app_download_record.db, opened writable
 * once by a singleton through an inner SQLiteOpenHelper. Writes are keyed by the unique app_id,
 * times are Unix seconds, and a finish_time of 0 marks a download not yet finished. findUnfinished
 * and findDownloading split records on that field, and findDownloading also prunes records older
 * than a day as it reads.
 */
package com.valbelix.xueba.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.AppUsageRecord;

import java.util.ArrayList;
import java.util.List;

public class DownloadRecordDao {

	private static volatile DownloadRecordDao instance = null;

	private SQLiteDatabase database;

	private DownloadRecordDao(Context context) {
		// getWritableDatabase creates the file and table on first use through onCreate, so the
		// handle is ready before any query.
		database = new DownloadRecordOpenHelper(context).getWritableDatabase();
	}

	/**
	 * 获取单例
	 */
	public static DownloadRecordDao getInstance(Context context) {
		if (instance == null) {
			synchronized (SqliteDatabaseAccess.class) {
				if (instance == null) {
					// The application context is kept rather than the caller's, so the singleton
					// does not hold an activity or service context.
					instance = new DownloadRecordDao(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	// 添加一个应用，已经存在则替换
	public void insert(AppUsageRecord record) {
		// app_id is UNIQUE, so inserting a record with an existing app_id replaces that row and
		// gives it a new _id.
		database.insertWithOnConflict("app_download_record", null, record.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public AppUsageRecord findByPackage(String packageName) {
		Cursor cursor = database.rawQuery("SELECT app_package, app_id, add_time, finish_time FROM app_download_record WHERE app_package = ?",
				new String[] { packageName });
		AppUsageRecord record = null;
		// app_package is not unique, so only the first matching row is returned, or null if there
		// is none.
		if (cursor.moveToNext()) {
			record = new AppUsageRecord();
			record.packageName = cursor.getString(0);
			record.appId = cursor.getInt(1);
			record.addTime = cursor.getInt(2);
			record.finishTime = cursor.getInt(3);
		}
		ToastHelper.closeCursor(cursor);
		return record;
	}

	// 返回完成至少40秒的下载记录，添加超过1天的记录会被删除
	public List findDownloading() {
		Cursor cursor = database.rawQuery("SELECT app_package, app_id, add_time, finish_time FROM app_download_record", new String[] {});

		List records = new ArrayList();
		int time = (int) (System.currentTimeMillis() / 1000);
		AppUsageRecord record;
		while (cursor.moveToNext()) {
			record = new AppUsageRecord();
			record.packageName = cursor.getString(0);
			record.appId = cursor.getInt(1);
			record.addTime = cursor.getInt(2);
			record.finishTime = cursor.getInt(3);

			// 跳过 appId 为 0 的记录
			if (record.appId != 0) {
				// 下载超过1天的，不再计算
				Logger.log("get appPackage:" + record.packageName);
				// 86400 seconds is one day: a record added at t=1000 is deleted by appId and
				// skipped once time exceeds 87400.
				if (time - record.addTime > 86400) {
					deleteByAppId(String.valueOf(record.appId));
					continue;
				}
				// 已完成且完成至少40秒的才返回
				if (record.finishTime > 0) {
					// Example: finishTime 1005 and time 1045 gives 40, so the record is returned;
					// at time 1044 it waits for a later call.
					if ((time - record.finishTime) >= 40) {
						records.add(record);
					}
				}
			}
		}
		ToastHelper.closeCursor(cursor);
		return records;
	}

	public void update(AppUsageRecord record) {
		// Matches on app_id, so a record whose appId has no row changes nothing.
		database.update("app_download_record", record.toContentValues(), "app_id = ?", new String[] { String.valueOf(record.appId) });
	}

	// 查询未完成（finish_time 为 0）的下载记录
	public List findUnfinished() {
		Cursor cursor = database.rawQuery("SELECT app_package, app_id, add_time, finish_time FROM app_download_record WHERE finish_time = ?",
				new String[] { "0" });

		List records = new ArrayList();

		while (cursor.moveToNext()) {
			AppUsageRecord record = new AppUsageRecord();
			record.packageName = cursor.getString(0);
			record.appId = cursor.getInt(1);
			record.addTime = cursor.getInt(2);
			record.finishTime = cursor.getInt(3);
			Logger.log("new app:" + record.packageName);
			records.add(record);
		}
		ToastHelper.closeCursor(cursor);
		return records;
	}

	public void deleteByAppId(String appId) {
		database.delete("app_download_record", "app_id = ?", new String[] { appId });
	}

	public void deleteByPackage(String packageName) {
		database.delete("app_download_record", "app_package = ?", new String[] { packageName });
	}

	class DownloadRecordOpenHelper extends SQLiteOpenHelper {

		Context context;

		public DownloadRecordOpenHelper(Context context) {
			super(context, "app_download_record.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS app_download_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_package TEXT, app_id INTEGER UNIQUE, add_time INTEGER, finish_time INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}

}
