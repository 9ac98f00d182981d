/*
 * Holds upload parameters read from a JSON object with optString, so a missing key does not throw
 * and leaves no field null.
 */
package com.valbelix.xueba.entity.circle;

import org.json.JSONObject;

public class UploadPolicy {

	public String url;
	public String host;
	public String signature;
	public String policy;
	public String thumbSuffix;
	
	public UploadPolicy(JSONObject json) {
		url = json.optString("url");
		host = json.optString("host");
		signature = json.optString("signature");
		policy = json.optString("policy");
		thumbSuffix = json.optString("thumb_suffix");
	}
}
