/*
 * Parses a popup's button labels, image, package name, url and frequency from JSON.
 */
package com.valbelix.xueba.entity;

import org.json.JSONObject;

public class PopupConfig {
	public String cancelButton;
	public String confirmButton;
	public String image;
	public String packageName;
	public String url;
	public int frequency;
	
	/**
	 * Missing text keys become empty strings, and a missing frequency becomes 0.
	 */
	public PopupConfig(JSONObject object){
		this.cancelButton = object.optString("cancel_button");
		this.confirmButton = object.optString("confirm_button");
		this.image = object.optString("image");
		this.packageName = object.optString("package");
		this.url = object.optString("url");
		this.frequency = object.optInt("frequency");
	}
	
}
