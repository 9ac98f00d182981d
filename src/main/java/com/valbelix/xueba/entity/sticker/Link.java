/*
 * A sticker face entry read from JSON, holding its url and flag, which are empty strings when
 * absent.
 */
package com.valbelix.xueba.entity.sticker;

import org.json.JSONObject;

public class Link {
	public String url;
	public String flag;
	
	public Link(JSONObject json) {
		url = json.optString("url");
		flag = json.optString("flag");
	}
}
