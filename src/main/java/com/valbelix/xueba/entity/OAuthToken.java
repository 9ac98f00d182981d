/*
 * Reads an OAuth token response; an absent token stays null and an absent expires_in becomes 0.
 */
package com.valbelix.xueba.entity;

import org.json.JSONObject;

public class OAuthToken {

	public String accessToken;
	public String refreshToken;
	public long expiresIn;
	
	public OAuthToken(JSONObject obj) {
		super();
		accessToken = obj.optString("access_token", null);
		refreshToken = obj.optString("refresh_token", null);
		expiresIn = obj.optLong("expires_in", 0);
	}
}
