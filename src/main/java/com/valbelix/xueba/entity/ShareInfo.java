/*
 * Holds share text, an image and per-network flags, read from a compact JSON object and written as
 * column values with the flags stored as 1 or 0.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareInfo {
	public String shareContent;
	public boolean qzone = false;
	public boolean renren = false;
	public boolean weibo = false;
	public int shareType;
	public String shareImage = "";
	
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();
		values.put("share_content", shareContent);
		values.put("share_image", shareImage);
		values.put("qzone", qzone ? 1 : 0);
		values.put("renren", renren ? 1 : 0);
		values.put("weibo", weibo ? 1 : 0);
		values.put("share_type", shareType);
		
		return values;
	}
	
	/**
	 * Keys p, c and s are required; if any is missing, the JSONException path returns null, as
	 * does an empty s. The letters in s set the flags, so "rq" enables renren and qzone but not
	 * weibo. shareType is not read and stays 0.
	 */
	public static ShareInfo parse(JSONObject jsonObject){
		ShareInfo shareInfo = new ShareInfo();
		try {
			shareInfo.shareImage = jsonObject.getString("p");
			shareInfo.shareContent = jsonObject.getString("c");
			String s = jsonObject.getString("s");
			if(TextUtils.isEmpty(s))
				return null;
			
			if(s.contains("r"))
				shareInfo.renren = true;
			
			if(s.contains("w"))
				shareInfo.weibo = true;
			
			if(s.contains("q"))
				shareInfo.qzone = true;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return shareInfo;
	}
}
