/*
 * Groups a tag with its photos from one JSON object, whose tag fields sit beside a photos array.
 */
package com.valbelix.xueba.entity.photo;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagPhotos {

	/**
	 * 标签信息
	 */
	public Tag tag;
	
	/**
	 * 标签照片
	 */
	public FeedPhoto[] photos = null;
	
	public int count;
	
	public TagPhotos() {
		super();
	}
	
	public TagPhotos(JSONObject json) {
		super();
		tag = new Tag(json);
		JSONArray p = json.optJSONArray("photos");
		if (null != p)
			photos = parsePhotos(p);
	}
	
	public static FeedPhoto[] parsePhotos(JSONArray json) {
		int len = json.length();
		// An empty array yields null rather than an empty array, so callers must check photos for
		// null.
		if (len <= 0)
			return null;
		FeedPhoto[] photos = new FeedPhoto[len];
		for (int i = 0; i < len; i++) {
			JSONObject item = json.optJSONObject(i);
			photos[i] = new FeedPhoto(item);
		}
		return photos;
	}
}
