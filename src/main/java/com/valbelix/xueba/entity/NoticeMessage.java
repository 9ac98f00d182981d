/*
 * Parses a notice from JSON and tells whether its type code is one that the switch accepts.
 */
package com.valbelix.xueba.entity;

import org.json.JSONObject;

public class NoticeMessage {
	public String title;
	public String content;
	public int type;
	public String router;
	public int pushType;
	public String routerNew;
	
	public NoticeMessage(JSONObject jsonObject){
		this.title = jsonObject.optString("title");
		this.content = jsonObject.optString("content");
		// A missing type gives 0, which isTypeSupported accepts.
		this.type = jsonObject.optInt("type", 0);
		this.router = jsonObject.optString("router");
		this.pushType = jsonObject.optInt("push_type");
		this.routerNew = jsonObject.optString("router_new");
	}
	
	/**
	 * Returns true only for 0 to 6, 11, 12, 21, 31, 41 and 91; for example, 7 or 10 give false.
	 */
	public boolean isTypeSupported() {
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 11:
		case 12:
		case 21:
		case 31:
		case 41:
		case 91:
			return true;

		default:
			return false;
		}
	}
}
