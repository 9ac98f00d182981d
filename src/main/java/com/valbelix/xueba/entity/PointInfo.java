/*
 * Holds three point counters read from the keys point, point_all and point_today, each 0 when
 * missing or not numeric, and writes them back under the same keys in toJson.
 */
package com.valbelix.xueba.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PointInfo {

	public int point;
	public int pointAll;
	public int pointToday;
	
	public PointInfo(JSONObject json) {
		this.point = 0;
		this.pointAll = 0;
		this.pointToday = 0;
		point = json.optInt("point");
		pointAll = json.optInt("point_all");
		pointToday = json.optInt("point_today");
	}
	
	public JSONObject toJson() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("point", this.point);
			jsonObj.put("point_all", this.pointAll);
			jsonObj.put("point_today", this.pointToday);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObj;
	}
}
