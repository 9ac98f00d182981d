/*
 * Part of the stand-in for the Easemob chat SDK 2.x (com.easemob.*, not published under this
 * package; the chat server can't be had): reads and writes the accounts and messages that the
 * stand-in keeps on the device, in the database of core/EMDBManager. A message waiting for its
 * recipient to log in here (delivered = 0) is in no conversation of theirs until it is delivered.
 */
package com.easemob.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.easemob.chat.core.EMDBManager;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ChatStore {

    private static final String COLUMNS =
            "msgid, msgtime, direct, type, status, isacked, unread, msgbody";

    private ChatStore() {
    }

    private static SQLiteDatabase db() {
        return EMDBManager.a().database();
    }

    static boolean isOpen() {
        return db() != null;
    }

    /**
     * Signs the account in: the first login of a chat id records its password, later ones must
     * give the same password.
     */
    static boolean checkAccount(String username, String password) {
        SQLiteDatabase db = db();
        Cursor cursor = db.rawQuery("SELECT password FROM account WHERE username = ?",
                new String[] { username });
        try {
            if (cursor.moveToFirst()) {
                return password.equals(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("password", password);
        db.insert("account", null, values);
        return true;
    }

    /** Inserts the message, or updates it when its id is stored already. */
    static void save(String owner, String participant, EMMessage message) {
        save(owner, participant, message, null, true);
    }

    static void save(String owner, String participant, EMMessage message, String ackId,
            boolean delivered) {
        SQLiteDatabase db = db();
        if (db == null || owner == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("msgtime", message.msgTime);
        values.put("direct", message.direct.ordinal());
        values.put("type", message.type.ordinal());
        values.put("status", message.status.ordinal());
        values.put("isacked", message.isAcked ? 1 : 0);
        values.put("unread", message.unread ? 1 : 0);
        values.put("msgbody", MessageEncoder.getJSONMsg(message, true));
        if (db.update("message", values, "msgid = ?", new String[] { message.msgId }) == 0) {
            values.put("msgid", message.msgId);
            values.put("owner", owner);
            values.put("participant", participant);
            values.put("delivered", delivered ? 1 : 0);
            values.put("ackid", ackId);
            db.insert("message", null, values);
        }
    }

    /** Writes the status and content of a message that may be stored already. */
    static void update(EMMessage message) {
        ContentValues values = new ContentValues();
        values.put("status", message.status.ordinal());
        values.put("msgbody", MessageEncoder.getJSONMsg(message, true));
        EMDBManager.a().a(message.msgId, values);
    }

    static void delete(String msgId) {
        SQLiteDatabase db = db();
        if (db != null) {
            db.delete("message", "msgid = ?", new String[] { msgId });
        }
    }

    static void deleteConversation(String owner, String participant) {
        SQLiteDatabase db = db();
        if (db != null && owner != null) {
            db.delete("message", "owner = ? AND participant = ?",
                    new String[] { owner, participant });
        }
    }

    /** Marks read every message of one conversation of the owner, or all of them (null). */
    static void markRead(String owner, String participant) {
        SQLiteDatabase db = db();
        if (db == null || owner == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        if (participant == null) {
            db.update("message", values, "owner = ? AND delivered = 1", new String[] { owner });
        } else {
            db.update("message", values, "owner = ? AND participant = ? AND delivered = 1",
                    new String[] { owner, participant });
        }
    }

    static void markAcked(String msgId) {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("isacked", 1);
        db.update("message", values, "msgid = ?", new String[] { msgId });
    }

    static void markDelivered(String msgId) {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("delivered", 1);
        db.update("message", values, "msgid = ?", new String[] { msgId });
    }

    /** One text column of the stored message (owner, participant or ackid), or null. */
    static String column(String msgId, String column) {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query("message", new String[] { column }, "msgid = ?",
                new String[] { msgId }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The other sides of the owner's conversations. */
    static List<String> participants(String owner) {
        List<String> result = new ArrayList<String>();
        SQLiteDatabase db = db();
        if (db == null || owner == null) {
            return result;
        }
        Cursor cursor = db.rawQuery("SELECT DISTINCT participant FROM message"
                + " WHERE owner = ? AND delivered = 1", new String[] { owner });
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Received messages of the owner that have not reached the app yet: {msgid, participant}. */
    static List<String[]> undelivered(String owner) {
        List<String[]> result = new ArrayList<String[]>();
        SQLiteDatabase db = db();
        if (db == null) {
            return result;
        }
        Cursor cursor = db.rawQuery("SELECT msgid, participant FROM message"
                + " WHERE owner = ? AND delivered = 0 ORDER BY msgtime, rowid",
                new String[] { owner });
        try {
            while (cursor.moveToNext()) {
                result.add(new String[] { cursor.getString(0), cursor.getString(1) });
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Unread received messages in one conversation. */
    static int unreadCount(String owner, String participant) {
        SQLiteDatabase db = db();
        if (db == null || owner == null) {
            return 0;
        }
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM message"
                + " WHERE owner = ? AND participant = ? AND unread = 1 AND delivered = 1",
                new String[] { owner, participant });
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The newest messages of a conversation, oldest first. */
    static List<EMMessage> latest(String owner, String participant, int count) {
        SQLiteDatabase db = db();
        if (db == null || owner == null) {
            return new ArrayList<EMMessage>();
        }
        return read(db.rawQuery("SELECT " + COLUMNS + " FROM message"
                + " WHERE owner = ? AND participant = ? AND delivered = 1"
                + " ORDER BY msgtime DESC, rowid DESC LIMIT ?",
                new String[] { owner, participant, String.valueOf(count) }));
    }

    /** Up to count messages of the conversation stored before the given one, oldest first. */
    static List<EMMessage> before(String owner, String participant, String msgId, int count) {
        SQLiteDatabase db = db();
        if (db == null || owner == null) {
            return new ArrayList<EMMessage>();
        }
        Cursor start = db.rawQuery("SELECT msgtime, rowid FROM message WHERE msgid = ?",
                new String[] { msgId });
        String time;
        String rowId;
        try {
            if (!start.moveToFirst()) {
                return new ArrayList<EMMessage>();
            }
            time = String.valueOf(start.getLong(0));
            rowId = String.valueOf(start.getLong(1));
        } finally {
            start.close();
        }
        return read(db.rawQuery("SELECT " + COLUMNS + " FROM message"
                + " WHERE owner = ? AND participant = ? AND delivered = 1"
                + " AND (msgtime < ? OR (msgtime = ? AND rowid < ?))"
                + " ORDER BY msgtime DESC, rowid DESC LIMIT ?",
                new String[] { owner, participant, time, time, rowId, String.valueOf(count) }));
    }

    /** One stored message, or null. */
    static EMMessage load(String msgId) {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        List<EMMessage> found = read(db.rawQuery("SELECT " + COLUMNS + " FROM message"
                + " WHERE msgid = ?", new String[] { msgId }));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Reads rows given newest first and returns them oldest first. */
    private static List<EMMessage> read(Cursor cursor) {
        List<EMMessage> result = new ArrayList<EMMessage>();
        try {
            while (cursor.moveToNext()) {
                EMMessage message = new EMMessage(EMMessage.Type.values()[cursor.getInt(3)]);
                message.msgId = cursor.getString(0);
                message.msgTime = cursor.getLong(1);
                message.direct = EMMessage.Direct.values()[cursor.getInt(2)];
                message.status = EMMessage.Status.values()[cursor.getInt(4)];
                message.isAcked = cursor.getInt(5) != 0;
                message.unread = cursor.getInt(6) != 0;
                try {
                    MessageEncoder.readJSONMsg(cursor.getString(7), message);
                } catch (JSONException e) {
                    continue;
                }
                result.add(message);
            }
        } finally {
            cursor.close();
        }
        Collections.reverse(result);
        return result;
    }
}
