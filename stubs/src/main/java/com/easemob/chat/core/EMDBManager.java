/*
 * Stand-in for com.easemob.chat.core.EMDBManager of the Easemob chat SDK 2.x (not published under
 * this package), under the SDK's shrunk member names a() (the instance) and a(String,
 * ContentValues) (update a stored message). It owns the small SQLite database in which the
 * stand-in keeps chat accounts and every account's messages on the device; EMChat.init opens it.
 */
package com.easemob.chat.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EMDBManager {

    private static final String DB_NAME = "easemob_standin.db";
    private static final int DB_VERSION = 1;

    private static final EMDBManager instance = new EMDBManager();

    private SQLiteOpenHelper helper;
    private Context helperContext;

    private EMDBManager() {
    }

    public static EMDBManager a() {
        return instance;
    }

    /** Updates the stored message with this id; the keys used are "status" and "msgbody". */
    public void a(String msgId, ContentValues values) {
        SQLiteDatabase db = database();
        if (db == null) {
            return;
        }
        db.update("message", values, "msgid = ?", new String[] { msgId });
    }

    /** Opens the store of this app (stand-in only; called by EMChat.init). */
    public synchronized void open(Context context) {
        if (helper != null && helperContext != context) {
            helper.close();
            helper = null;
        }
        if (helper == null) {
            helper = new Helper(context);
            helperContext = context;
        }
    }

    /** The store, or null before EMChat.init (stand-in only). */
    public synchronized SQLiteDatabase database() {
        return helper == null ? null : helper.getWritableDatabase();
    }

    private static final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE account (username TEXT PRIMARY KEY, password TEXT NOT NULL)");
            // owner: the account whose copy this is; participant: the other side of the
            // conversation; ackid: for a received copy, the id of the sender's copy.
            db.execSQL("CREATE TABLE message (msgid TEXT PRIMARY KEY, owner TEXT NOT NULL,"
                    + " participant TEXT NOT NULL, msgtime INTEGER NOT NULL,"
                    + " direct INTEGER NOT NULL, type INTEGER NOT NULL, status INTEGER NOT NULL,"
                    + " isacked INTEGER NOT NULL DEFAULT 0,"
                    + " unread INTEGER NOT NULL DEFAULT 0, delivered INTEGER NOT NULL DEFAULT 1,"
                    + " ackid TEXT, msgbody TEXT NOT NULL)");
            db.execSQL("CREATE INDEX message_conversation"
                    + " ON message (owner, participant, msgtime)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
