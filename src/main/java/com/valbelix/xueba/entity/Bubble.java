/*
 * Holds a URL and a color string read from JSON, together with the parsed int color, and writes
 * them back to JSON or to a Parcel.
 */
package com.valbelix.xueba.entity;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Bubble implements Parcelable {
	
	public String url;
	public String color;
	public int bubbleColor;
	
	public Bubble(JSONObject object){
		url = object.optString("url");
		color = object.optString("color");
		// Parses only a non-empty string other than the literal "null"; otherwise bubbleColor
		// stays 0. Color.parseColor throws IllegalArgumentException on an unrecognised format.
		if (!TextUtils.isEmpty(color) && !color.equals("null")){
			bubbleColor = Color.parseColor(color);			
		}
	}
	
	public Bubble(){}

	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		// Adds a bubbleColor key that the JSON constructor ignores, since it re-parses color
		// instead; a JSONException is swallowed.
		try {
			object.put("bubbleColor", bubbleColor);
			object.put("url", url);
			object.put("color", color);
		} catch (JSONException e) {
		}
		return object;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(color);
		dest.writeInt(bubbleColor);
	}
	
	public static final Parcelable.Creator<Bubble> CREATOR = new Parcelable.Creator<Bubble>() {
		public Bubble createFromParcel(Parcel in) {
			Bubble bubble = new Bubble();
			bubble.url = in.readString();
			bubble.color = in.readString();
			bubble.bubbleColor = in.readInt();
			return bubble;
		}

		public Bubble[] newArray(int size) {
			return new Bubble[size];
		}
	};

}
