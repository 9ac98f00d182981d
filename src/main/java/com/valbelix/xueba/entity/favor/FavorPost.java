/*
 * Favorite of type 1 whose subject is a post's JSON. The cursor constructor parses the stored
 * subject text, and the JSON constructor reads the "subject" object; both build the Post with the
 * arguments -1 and 1. A parse failure is logged and leaves post null.
 */
package com.valbelix.xueba.entity.favor;

import android.database.Cursor;

import com.valbelix.xueba.entity.circle.Post;

import org.json.JSONException;
import org.json.JSONObject;

public class FavorPost extends Favor {
	public Post post = null;

	public FavorPost() {
	}

	public FavorPost(Cursor cursor) {
		super(cursor);
		try {
			JSONObject json = new JSONObject(super.subject);
			post = new Post(json, -1, 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * subjectId is the post id as a string; subject and createTime are filled in later by
	 * toContentValues.
	 */
	public FavorPost(Post post, long uid) {
		this.post = post;
		type = 0x01;
		subjectId = String.valueOf(post.postId);
		this.uid = uid;
	}

	public FavorPost(JSONObject json) {
		super(json);
		JSONObject subjectJson;
		try {
			subjectJson = json.getJSONObject("subject");
			post = new Post(subjectJson, -1, 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * toContentValues calls this to fill an empty subject, and a null post gives a null subject.
	 */
	@Override
	public String getSubjectText() {
		return post != null ? post.toJsonString() : null;
	}

	@Override
	public JSONObject getSubjectJson() {
		return post != null ? post.toJson() : null;
	}

}
