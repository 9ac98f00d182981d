/*
 * Holds a post id, title, picture and URL read from the post_id, title, pic and url JSON keys,
 * with defaults for missing keys.
 */
package com.valbelix.xueba.entity.circle;

import org.json.JSONObject;

public class PostLink {
	public long postId;
	public String title;
	public String pic;
	public String url;

	public PostLink(JSONObject object) {
		postId = object.optLong("post_id");
		title = object.optString("title");
		pic = object.optString("pic");
		url = object.optString("url");
	}
}
