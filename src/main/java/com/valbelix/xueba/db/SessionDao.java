/*
 * Stores per-account chat session rows in the SQLite "session" table and keeps them in step with
 * the chat library's conversations. Every query is scoped by the account uid, and a row is
 * identified by the pair uid and easemob_id. Upserts call exists first and then update or insert.
 * Read methods swallow exceptions and return null, false or an empty list. delete and
 * pruneConversations act on both the table and the library's conversation store.
 */
package com.valbelix.xueba.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.Session;
import com.valbelix.xueba.entity.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class SessionDao {
	private static volatile SessionDao instance;
	private SQLiteDatabase database;

	private SessionDao(Context context) {
		SessionDbHelper helper = new SessionDbHelper(context);
		// The writable database is opened once and held for the life of the singleton.
		database = helper.getWritableDatabase();
	}

	public static SessionDao getInstance(Context context) {
		if(instance == null) {
			synchronized (SessionDao.class) {
				if(instance == null) {
					// Uses the application context so the helper does not pin an activity.
					instance = new SessionDao(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public String[] getPendingEasemobIds(String uid) {
		String[] easemobIds = null;
		Cursor cursor = null;
		try {
			// Returns at most 20 non-empty ids from rows with has_user 0, or null rather than an
			// empty array when none match or the query fails.
			cursor = database.rawQuery("SELECT easemob_id FROM session where uid = ? AND has_user = ? LIMIT 20", new String[] { uid, "0" });
			if(cursor != null && cursor.getCount() > 0) {
				List<String> ids = new ArrayList<String>(cursor.getCount());
				while(cursor.moveToNext()) {
					String id = cursor.getString(0);
					if(!TextUtils.isEmpty(id)) {
						ids.add(id);
					}
				}
				if(ids.size() > 0) {
					easemobIds = new String[ids.size()];
					ids.toArray(easemobIds);
				}
			}
		} catch(Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return easemobIds;
	}

	public boolean exists(String uid, String easemobId) {
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT easemob_id FROM session WHERE uid = ? AND easemob_id = ?", new String[] { uid, easemobId });
			// Any matching row counts; a query exception reports false, which leads upsert and
			// upsertUser to insert.
			if(cursor != null && cursor.getCount() > 0) exists = true;
		} catch(Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return exists;
	}

	/**
	 * The existence check and the update are both scoped to uid and easemob_id.
	 */
	public void upsert(Session session) {
		if(exists(session.uid, session.easemobId)) {
			database.update("session", session.toContentValues(), "uid = ? AND easemob_id = ? ", new String[] { session.uid, session.easemobId });
		} else {
			database.insert("session", null, session.toContentValues());
		}
	}

	public Session findByToUid(String uid, String toUid) {
		Session session = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT " + TextUtils.join(",", SessionDbHelper.SessionColumns.columns)
				+ " FROM session WHERE uid = ? AND to_uid = ? ", new String[] { uid, toUid });
			// When several rows match, only the first one is turned into a Session.
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
				session = new Session(cursor);
			}
		} catch(Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return session;
	}

	public Session findByEasemobId(String uid, String easemobId) {
		Session session = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT " + TextUtils.join(",", SessionDbHelper.SessionColumns.columns)
				+ " FROM session WHERE uid = ? AND easemob_id = ? ", new String[] { uid, easemobId });
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
				session = new Session(cursor);
			}
		} catch(Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return session;
	}

	/**
	 * Writes a Session that holds only uid, easemobId and user. The update selects rows by
	 * uid and easemobId.
	 */
	public void upsertUser(String uid, String easemobId, User user) {
		Session session = new Session();
		session.uid = uid;
		session.user = user;
		session.easemobId = easemobId;
		if(exists(uid, easemobId)) {
			database.update("session", session.toContentValues(), "uid = ? AND easemob_id = ? ", new String[] { uid, easemobId });
		} else {
			database.insert("session", null, session.toContentValues());
		}
	}

	/**
	 * Only sessions that already have a row are updated, and users without one are skipped. All
	 * updates share one transaction, so an exception rolls them all back silently.
	 */
	public void updateUsers(String uid, List<User> users) {
		try {
			database.beginTransaction();
			for(User user : users) {
				if(exists(uid, user.hxId)) {
					Session session = new Session();
					session.user = user;
					session.uid = uid;
					session.easemobId = user.hxId;
					database.update("session", session.toContentValues(), "uid = ? AND easemob_id = ? ", new String[] { uid, user.hxId });
				}
			}
			database.setTransactionSuccessful();
		} catch(Exception e) {
		} finally {
			database.endTransaction();
		}
	}

	public List listByUid(String uid) {
		List sessions = new ArrayList();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT " + TextUtils.join(",", SessionDbHelper.SessionColumns.columns) + " FROM session WHERE uid = ? ",
				new String[] { uid });
			// This early return still runs the finally block, which closes the cursor.
			if(cursor == null || cursor.getCount() <= 0) return sessions;
			Set sessionIds = new HashSet();
			while(cursor.moveToNext()) {
				Session session = new Session(cursor);
				// Rows are deduplicated by easemob_id, keeping the first one the cursor yields;
				// rows A, B, A give two sessions.
				if(!sessionIds.contains(session.easemobId)) {
					sessionIds.add(session.easemobId);
					sessions.add(session);
				}
			}
		} catch (Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return sessions;
	}

	public void delete(String uid, String easemobId) {
		// The library's conversation is removed first, then the table row.
		EMChatManager.getInstance().deleteConversation(easemobId);
		database.delete("session", "uid = ? AND easemob_id = ?", new String[] { uid , easemobId });
	}

	public void pruneConversations(Context context) {
		User user = AccountManager.getInstance(context).getUser();
		if(user == null) return;
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		List<String> orphans = new ArrayList<String>();
		// Locks the Hashtable's own monitor, which its synchronized methods also use, so they wait
		// until the scan ends.
		synchronized(conversations) {
			for(EMConversation conversation : conversations.values()) {
				String easemobId = conversation.getUserName();
				// A conversation with messages but no row gets a new row with a null user; one
				// without messages is collected for deletion.
				if(!exists(user.uid, easemobId)) {
					if(conversation.getAllMessages().size() > 0) {
						upsertUser(user.uid, easemobId, null);
						continue;
					}
					orphans.add(easemobId);
				}
			}
		}
		// Deleting after the loop keeps the conversation table unchanged while its values are
		// being iterated.
		for(String orphan : orphans) {
			EMChatManager.getInstance().deleteConversation(orphan);
		}
	}

}
