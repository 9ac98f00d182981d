/*
 * Wraps a single picture URL, stored under the JSON key "pic" and carried through a Parcel.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Headwear implements Parcelable {
	public String picUrl;
	
	public Headwear(JSONObject object){
		// A missing key yields an empty string; in toJson a JSONException is swallowed.
		picUrl = object.optString("pic");
	}
	
	public Headwear(){}

	public JSONObject toJson(){
		JSONObject object = new JSONObject();
		try {
			object.put("pic", picUrl);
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
		dest.writeString(picUrl);
	}
	
	public static final Parcelable.Creator<Headwear> CREATOR = new Parcelable.Creator<Headwear>() {
		public Headwear createFromParcel(Parcel in) {
			Headwear headwear = new Headwear();
			headwear.picUrl = in.readString();
			return headwear;
		}

		public Headwear[] newArray(int size) {
			return new Headwear[size];
		}
	};

}
