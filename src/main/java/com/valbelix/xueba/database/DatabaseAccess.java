/*
 * Thin SQL contract shared by the DAO classes: single-table insert, update and delete, raw query
 * and exec, and manual transactions.
 */
package com.valbelix.xueba.database;

import android.content.ContentValues;
import android.database.Cursor;

public interface DatabaseAccess {

    public long insert(String table, ContentValues values);

    public void update(String table, ContentValues values, String selection, String[] selectionArgs);

    public void delete(String table, String selection, String[] selectionArgs);

    /**
     * sql carries ? placeholders, which are bound in order from selectionArgs.
     */
    public Cursor query(String sql, String[] selectionArgs);

    public void execSql(String sql);

    public void beginTransaction();

    public void endTransaction();

    public void setTransactionSuccessful();

}
