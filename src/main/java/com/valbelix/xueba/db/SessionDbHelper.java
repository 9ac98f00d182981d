/*
 * Opens the "chat_db_name.db" database at version 1 and creates the session table on first use;
 * SessionColumns lists the columns that SessionDao selects and Session reads from a cursor.
 */
package com.valbelix.xueba.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SessionDbHelper extends SQLiteOpenHelper {

	public SessionDbHelper(Context context) {
		super(context, "chat_db_name.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run without error when the table is already present.
		db.execSQL("CREATE TABLE IF NOT EXISTS session "
			+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "user TEXT, "
			+ "easemob_id TEXT, "
			+ "uid INTEGER, "
			+ "has_user INTEGER, "
			+ "to_uid INTEGER, "
			+ "draft_txt TEXT"
			+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static class SessionColumns {
		public static final String[] columns = {
			"_id",
			"user",
			"easemob_id",
			"uid",
			"has_user",
			"draft_txt"
		};
	}
}
