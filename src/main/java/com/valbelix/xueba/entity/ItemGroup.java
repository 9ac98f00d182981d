/*
 * Parses a named group from JSON, turning each object in its "list" array into an Item with a
 * name, url and thumbnail url.
 */
package com.valbelix.xueba.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemGroup {
	public String name;
	public List items;
	
	public ItemGroup(JSONObject jsonObject){
		this.name = jsonObject.optString("name");
		// When "list" is missing or is not an array, items stays null rather than empty, so
		// callers must check for null.
		JSONArray array = jsonObject.optJSONArray("list");
		if(array != null){
			int length = array.length();
			this.items = new ArrayList(length);
			for(int i = 0; i < length; i++){
				JSONObject object = array.optJSONObject(i);
				// Entries that are not JSON objects are skipped, so items can be shorter than the
				// array; for example [{...}, 5, {...}] gives two items.
				if(object != null)
					this.items.add(new Item(object));
			}
		}
	}
	
	/**
	 * This class is inner, not static, so each Item holds a reference to the ItemGroup that built
	 * it.
	 */
	public class Item{
		public String name;
		public String url;
		public String thumbUrl;
		
		public Item(JSONObject object){
			this.name = object.optString("name");
			this.url = object.optString("url");
			this.thumbUrl = object.optString("thumb_url");
		}
	}
}
