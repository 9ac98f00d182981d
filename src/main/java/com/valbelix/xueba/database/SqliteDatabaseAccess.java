/*
 * Wraps one writable SQLiteDatabase, opened once by a lazily created singleton and shared by the
 * DAOs that ask DaoProvider for it. Each call goes straight to the matching SQLiteDatabase method;
 * query first logs the SQL and its arguments at debug level. Callers drive transactions in the
 * order begin, work, setTransactionSuccessful, endTransaction.
 */
package com.valbelix.xueba.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;

/**
 * Every method except update and delete catches all exceptions; those two let them through. Other
 * failures surface only as -1 from insert, null from query, or not at all.
 */
public class SqliteDatabaseAccess implements DatabaseAccess {

    private static volatile DatabaseAccess instance = null;
    private SQLiteDatabase database;
    private Logger logger = ToastHelper.getLogger(getClass());

    private SqliteDatabaseAccess(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // The database is opened once here, and every later call reuses this handle.
        database = databaseHelper.getWritableDatabase();
    }

    public static DatabaseAccess getInstance(Context context) {
        if (instance == null) {
            synchronized (SqliteDatabaseAccess.class) {
                if (instance == null) {
                    // Holding the application context keeps the singleton from pinning a
                    // short-lived context. volatile plus the second null check make sure only one
                    // instance is built.
                    instance = new SqliteDatabaseAccess(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public long insert(String table, ContentValues values) {
        // -1 matches what SQLiteDatabase.insert itself returns on failure, so callers see one
        // failure value either way.
        long id = -1;
        try {
            id = database.insert(table, null, values);
        } catch (Exception e) {
        }
        return id;
    }

    @Override
    public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        database.update(table, values, whereClause, whereArgs);
    }

    @Override
    public void delete(String table, String whereClause, String[] whereArgs) {
        database.delete(table, whereClause, whereArgs);
    }

    @Override
    public Cursor query(String sql, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            StringBuilder args = new StringBuilder();
            // A null selectionArgs throws here, before rawQuery, and the catch turns it into a
            // null cursor.
            for (String arg : selectionArgs) {
                args.append(arg).append(";");
            }
            logger.debug(sql + " arg = " + args.toString());
            cursor = database.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
        }
        return cursor;
    }

    @Override
    public void execSql(String sql) {
        try {
            database.execSQL(sql);
        } catch (Exception e) {
        }
    }

    @Override
    public void beginTransaction() {
        try {
            database.beginTransaction();
        } catch (Exception e) {
        }
    }

    @Override
    public void endTransaction() {
        try {
            // endTransaction commits only if setTransactionSuccessful was called since the
            // matching begin on this thread; otherwise it rolls back.
            database.endTransaction();
        } catch (Exception e) {
        }
    }

    @Override
    public void setTransactionSuccessful() {
        try {
            database.setTransactionSuccessful();
        } catch (Exception e) {
        }
    }
}
