/*
 * Holds one like on a photo, parsed from JSON with its id, time and liking user; user stays null
 * when the user object is absent.
 */
package com.valbelix.xueba.entity.photo;

import com.valbelix.xueba.entity.User;

import org.json.JSONObject;

public class PhotoLike {

	/**
	 * id
	 */
	public long id;
	
	/**
	 * 赞的时间
	 */
	public int addTime;
	
	/**
	 * 点赞用户
	 */
	public User user;
	
	public PhotoLike() {
		super();
	}
	
	public PhotoLike(JSONObject json) {
		super();
		id = json.optLong("id");
		addTime = json.optInt("add_time");
		JSONObject user = json.optJSONObject("user");
		if (null != user)
			this.user = new User(user);
	}
}
