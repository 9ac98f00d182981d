/*
 * Keeps seven on/off flags for push message types in one lazily built instance, loaded from the
 * "push_message_config" preference as a JSON array of type/status objects. Flag changes stay in
 * memory until save writes all seven back. reset drops the instance so that the next getInstance
 * reloads from storage.
 */
package com.valbelix.xueba.entity;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.valbelix.lib.util.PreferenceHelper;

/**
 * 推送开关
 */
public class PushConfig {
	private static PushConfig instance = null;
	/**
	 * Every flag starts true, so a type that is absent from the stored array stays enabled.
	 */
	public boolean type1Enabled = true;
	public boolean type2Enabled = true;
	public boolean type3Enabled = true;
	public boolean type4Enabled = true;
	public boolean type5Enabled = true;
	public boolean type6Enabled = true;
	public boolean type7Enabled = true;
	
	private PushConfig(Context context){
		String config = PreferenceHelper.getInstance(context.getApplicationContext()).getString("push_message_config", null);
		if(TextUtils.isEmpty(config))
			return;
		
		// Only status 1 enables a type; a missing status reads as 0 and disables it. Unknown types
		// are ignored, and a repeated type keeps its last entry. For example,
		// [{"type":2,"status":0}] turns off type 2 only. Invalid JSON is swallowed and leaves
		// every flag true.
		try {
			JSONArray array = new JSONArray(config);
			int length = array.length();
			for(int i = 0; i < length; i++){
				JSONObject object = array.optJSONObject(i);
				if(object == null)
					continue;
				
				switch(object.optInt("type")){
				case 1:
					this.type1Enabled = object.optInt("status") == 1;
					break;
				case 2:
					this.type2Enabled = object.optInt("status") == 1;
					break;
				case 3:
					this.type3Enabled = object.optInt("status") == 1;
					break;
				case 4:
					this.type4Enabled = object.optInt("status") == 1;
					break;
				case 5:
					this.type5Enabled = object.optInt("status") == 1;
					break;
				case 6:
					this.type6Enabled = object.optInt("status") == 1;
					break;
				case 7:
					this.type7Enabled = object.optInt("status") == 1;
					break;
				}
			}
		} catch (Exception e){
		}
	}
	
	/**
	 * The context is used only when the instance is first created; later calls return the same
	 * object, whatever context they pass.
	 */
	public static PushConfig getInstance(Context context){
		if(instance == null){
			synchronized (PushConfig.class) {
				if(instance == null)
					instance = new PushConfig(context);
			}
		}
		
		return instance;
	}
	
	/**
	 * The array order differs from the type order, which the constructor tolerates because it
	 * matches entries by type.
	 */
	public void save(Context context){
		try {
			JSONArray array = new JSONArray();
			
			JSONObject object1 = new JSONObject();
			object1.put("type", 1);
			object1.put("status", type1Enabled ? 1 : 0);
			array.put(object1);
			
			JSONObject object2 = new JSONObject();
			object2.put("type", 2);
			object2.put("status", type2Enabled ? 1 : 0);
			array.put(object2);
			
			JSONObject object4 = new JSONObject();
			object4.put("type", 4);
			object4.put("status", type4Enabled ? 1 : 0);
			array.put(object4);
			
			JSONObject object3 = new JSONObject();
			object3.put("type", 3);
			object3.put("status", type3Enabled ? 1 : 0);
			array.put(object3);
			
			JSONObject object5 = new JSONObject();
			object5.put("type", 5);
			object5.put("status", type5Enabled ? 1 : 0);
			array.put(object5);
			
			JSONObject object7 = new JSONObject();
			object7.put("type", 7);
			object7.put("status", type7Enabled ? 1 : 0);
			array.put(object7);
			
			JSONObject object6 = new JSONObject();
			object6.put("type", 6);
			object6.put("status", type6Enabled ? 1 : 0);
			array.put(object6);
			
			PreferenceHelper.getInstance(context).putString("push_message_config", array.toString());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Objects already handed out keep their flags; only later getInstance calls see a fresh load.
	 */
	public void reset(){
		instance = null;
	}
}
