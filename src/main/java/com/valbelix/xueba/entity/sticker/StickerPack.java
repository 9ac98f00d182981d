/*
 * Describes a sticker pack parsed from JSON, with its names, pictures, price figures and order,
 * plus a list of its faces as Link objects. Missing scalar keys fall back to the optXxx defaults.
 */
package com.valbelix.xueba.entity.sticker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerPack {
	public int id;
	public String name;
	public boolean own;
	public String pic;
	public String picSmall;
	public String picSmallFade;
	public int point;
	public int price;
	public int sequence;
	/**
	 * Raw list of Link objects, which stays null unless the JSON had a "faces" array.
	 */
	public List faces = null;
	
	public StickerPack() {}
	
	public StickerPack(JSONObject json) {
		id = json.optInt("id");
		name = json.optString("name");
		own = json.optBoolean("own");
		pic = json.optString("pic");
		picSmall = json.optString("pic_small");
		picSmallFade = json.optString("pic_small_fade");
		point = json.optInt("point");
		price = json.optInt("price");
		sequence = json.optInt("sequence");
		
		// Each array element becomes one Link, in array order, and the list is sized to the array
		// length.
		JSONArray jsonArray = json.optJSONArray("faces");
		if (jsonArray != null) {
			int len = jsonArray.length();
			faces = new ArrayList(len);
			for (int i=0;i<len;i++) {
				JSONObject faceJson = jsonArray.optJSONObject(i);
				Link link = new Link(faceJson);
				faces.add(link);
			}
		}
	}
	
}
