/*
 * Parses a file's name, url and md5 from JSON.
 */
package com.valbelix.xueba.entity;

import org.json.JSONObject;

public class FileInfo {
	public String name;
	public String url;
	public String md5;
	
	/**
	 * The null fallbacks mean a missing key leaves its field null rather than an empty string.
	 */
	public FileInfo(JSONObject jsonObject){
		this.name = jsonObject.optString("name", null);
		this.url = jsonObject.optString("url", null);
		this.md5 = jsonObject.optString("md5", null);
	}
}
