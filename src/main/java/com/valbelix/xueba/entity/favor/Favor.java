/*
 * Base record for one of a user's favorites, stored as an eight-column local table row and
 * exchanged as JSON. fromCursor and fromJson pick the subclass by type code: 1 is a post, 2, 4 and
 * 5 are web pages, and 3 is a question. Subclasses supply the subject through getSubjectText for
 * storage and getSubjectJson for JSON. status 1 is sent as action "add" and status 2 as "del".
 */
package com.valbelix.xueba.entity.favor;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONObject;

public class Favor {
	public int id;
	public int type;
	public int createTime;
	public String subject;
	public String subjectId;
	public long uid;
	/**
	 * Defaults to 1, the "add" state, so a new favorite serialises with action "add".
	 */
	public int status = 0x01;
	public int version;
	
	/**
	 * Set only by the JSON constructor; it is never stored in ContentValues.
	 */
	public String action;

	protected Favor() {
	}

	/**
	 * Columns 0 to 7 must follow this order; column 1 is also what fromCursor switches on.
	 */
	protected Favor(Cursor cursor) {
		id = cursor.getInt(0);
		type = cursor.getInt(1);
		createTime = cursor.getInt(2);
		subject = cursor.getString(3);
		subjectId = cursor.getString(4);
		uid = cursor.getLong(5);
		status = cursor.getInt(6);
		version = cursor.getInt(7);
	}

	/**
	 * id, status and version are not read here, so status stays 1 and version stays 0.
	 */
	protected Favor(JSONObject json) {
		type = json.optInt("type");
		createTime = json.optInt("create_time");
		subject = json.optString("subject");
		subjectId = json.optString("subject_id");
		uid = json.optLong("uid");
		action = json.optString("action");
	}

	/**
	 * id is not included; missing createTime and subject are filled in and also written back to
	 * the fields.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("type", type);
		if (createTime == 0) {
			// The current time in whole seconds, cast to int.
			createTime = (int) (System.currentTimeMillis() / 1000);
		}
		contentValues.put("create_time", createTime);
		if (TextUtils.isEmpty(subject)) {
			subject = getSubjectText();
		}
		contentValues.put("subject", subject);
		contentValues.put("subject_id", subjectId);
		contentValues.put("uid", uid);
		contentValues.put("status", status);
		contentValues.put("version", version);
		return contentValues;
	}

	/**
	 * Base returns null; subclasses override it, and toContentValues uses it when subject is
	 * empty.
	 */
	public String getSubjectText() {
		return null;
	}

	public JSONObject getSubjectJson() {
		return null;
	}

	public JSONObject toJson() {
		JSONObject favorJson = null;
		try {
			favorJson = new JSONObject();
			favorJson.put("type", type);
			favorJson.put("create_time", createTime);
			favorJson.put("subject", getSubjectJson());
			favorJson.put("subject_id", subjectId);
			favorJson.put("uid", uid);
			// Status values other than 1 and 2 produce no action key.
			if (status == 0x01)
				favorJson.put("action", "add");
			else if (status == 0x02) {
				favorJson.put("action", "del");
			}
		} catch (Exception e) {
			favorJson = null;
		}
		return favorJson;
	}

	public static Favor fromCursor(Cursor cursor) {
		Favor favor = null;
		// Unknown type codes return null, so callers must handle a null favorite.
		switch (cursor.getInt(1)) {
		case 0x01:
			favor = new FavorPost(cursor);
			break;
		case 0x02:
		case 0x04:
		case 0x05:
			favor = new FavorWeb(cursor);
			break;
		case 0x03:
			favor = new FavorQuestion(cursor);
			break;
		default:
			break;
		}
		return favor;
	}

	/**
	 * Unknown types, and exceptions thrown by the subclass constructors, both end in a null
	 * return.
	 */
	public static Favor fromJson(JSONObject json) {
		try {
			int type = json.optInt("type");
			switch (type) {
			case 0x01:
				return new FavorPost(json);
			case 0x02:
			case 0x04:
			case 0x05:
				return new FavorWeb(json);
			case 0x03:
				return new FavorQuestion(json);
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
