/*
 * Favorite for a web page, used by Favor's factories for type codes 2, 4 and 5. Its subject is a
 * small JSON object with "name" and "url", parsed from the stored subject text or from the
 * "subject" object in JSON. A parse failure is logged and leaves both fields null.
 */
package com.valbelix.xueba.entity.favor;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class FavorWeb extends Favor {
	public String webName;
	public String webUrl;

	public FavorWeb() {
	}

	/**
	 * The caller picks the type code, and the url also serves as subjectId.
	 */
	public FavorWeb(String name, String url, long uid, int favorType) {
		this.webName = name;
		this.webUrl = url;
		subjectId = url;
		this.uid = uid;
		this.type = favorType;
	}

	/**
	 * Missing keys become empty strings through optString.
	 */
	public FavorWeb(Cursor cursor) {
		super(cursor);
		try {
			JSONObject json = new JSONObject(super.subject);
			webName = json.optString("name");
			webUrl = json.optString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public FavorWeb(JSONObject json) {
		super(json);
		JSONObject webJson;
		try {
			webJson = json.getJSONObject("subject");
			webName = webJson.optString("name");
			webUrl = webJson.optString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getSubjectText() {
		JSONObject json = getSubjectJson();
		return json != null ? json.toString() : null;
	}

	/**
	 * Builds a fresh object on each call; a null name or url is omitted because org.json removes a
	 * key when it is put with a null value.
	 */
	@Override
	public JSONObject getSubjectJson() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("name", webName);
			json.put("url", webUrl);
		} catch (Exception e) {
			json = null;
		}
		return json;
	}

	@Override
	public String toString() {
		return "FavorWeb [name=" + webName + ", url=" + webUrl + ", type="
				+ type + ", subjectId=" + subjectId + ", uid=" + uid + "]";
	}

}
