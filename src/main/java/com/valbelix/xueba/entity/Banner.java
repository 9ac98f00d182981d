/*
 * Builds a banner's id, title, description, picture and router string from a JSON object.
 */
package com.valbelix.xueba.entity;

import android.content.Context;

import org.json.JSONObject;

public class Banner {
	public int bannerId;
	public String title;
	public String description;
	public String pic;
	public String router;
	
	/**
	 * A missing key gives 0 for the id and an empty string for each text field.
	 */
	public Banner(Context context, JSONObject jsonObject){
		this.bannerId = jsonObject.optInt("id");
		this.title = jsonObject.optString("title");
		this.description = jsonObject.optString("description");
		this.pic = jsonObject.optString("pic");
		this.router = jsonObject.optString("router");
	}
}
