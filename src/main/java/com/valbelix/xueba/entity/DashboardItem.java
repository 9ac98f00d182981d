/*
 * Maps a dashboard entry between server JSON and database column values. fromJson requires id,
 * type, name, icon, url, has_interval and update_time, and returns null if any of them is missing
 * or has the wrong type. toContentValues writes the fields under item_* column names, with the
 * red-dot flag stored as 1 or 0.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardItem {

	public int id;
	public int type;
	public String name;
	public String icon;
	public String url;
	public int updateTime = 0;
	public boolean showRedDot = true;
	public int itemMargin;
	public int itemOrder;

	public static DashboardItem fromJson(JSONObject obj) {
		DashboardItem item = null;
		try {
			item = new DashboardItem();
			item.id = obj.getInt("id");
			item.type = obj.getInt("type");
			item.name = obj.getString("name");
			item.icon = obj.getString("icon");
			item.url = obj.getString("url");
			item.itemMargin = obj.getInt("has_interval");
			int updateTime = obj.getInt("update_time");
			// item is freshly created, so its updateTime is still 0 here. Any positive
			// update_time, for example 5, turns the red dot on, and 0 or a negative value turns it
			// off.
			if (item.updateTime < updateTime) {
				item.showRedDot = true;
			} else {
				item.showRedDot = false;
			}
			item.updateTime = updateTime;
		} catch (JSONException e) {
			item = null;
		}
		return item;
	}
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("item_id", id);
		values.put("item_type", type);
		values.put("item_name", name);
		values.put("item_icon", icon);
		values.put("item_url", url);
		values.put("item_margin", itemMargin);
		values.put("update_time", updateTime);
		values.put("reddot_show", showRedDot ? 1 : 0);
		// fromJson never sets itemOrder, so it is 0 here unless the caller assigned it.
		values.put("item_order", itemOrder);
		return values;
	}

	@Override
	public String toString() {
		return "ItemDashboard [id=" + id + ", type=" + type + ", name=" + name
				+ ", icon=" + icon + ", url=" + url + ", updateTime="
				+ updateTime + ", showReddot=" + showRedDot + ", itemMargin="
				+ itemMargin + ", itemOrder=" + itemOrder + "]";
	}
}
