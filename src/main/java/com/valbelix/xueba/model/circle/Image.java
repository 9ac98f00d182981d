/*
 * Holds one picture's full-size and thumbnail URLs with its pixel size, and converts it to and
 * from JSON and a Parcel.
 */
package com.valbelix.xueba.model.circle;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Image implements Parcelable, Cloneable{
	public String url;
	public String thumbUrl;
	public int width;
	public int height;
	
	/**
	 * A field-by-field copy is enough because every field is an int or an immutable string; the
	 * class implements Cloneable, so copy does not return null.
	 */
	public Object clone(){
		return this.copy();
	}
	public Image copy(){
		Image image = null;
		try {
			image = (Image) super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return image;
	}
	public Image(){}
	public Image(JSONObject row){
		url = row.optString("url");
		thumbUrl = row.optString("thumb_url");
		width = row.optInt("width");
		height = row.optInt("height");
	}
	/**
	 * Uses the same keys the JSON constructor reads, so toJson followed by new Image(json)
	 * round-trips all four fields.
	 */
	public JSONObject toJson(){
		JSONObject jobj = new JSONObject();
		try{
			jobj.put("url", url);
			jobj.put("thumb_url", thumbUrl);
			jobj.put("width", width);
			jobj.put("height", height);
		}catch(JSONException e){}
		return jobj;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(thumbUrl);
		dest.writeInt(width);
		dest.writeInt(height);
	}
	
	public static final Parcelable.Creator<Image> CREATOR
			= new Parcelable.Creator<Image>() {
		public Image createFromParcel(Parcel in) {
			return new Image(in);
		}
		
		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
	
	/**
	 * Reads in the same order writeToParcel writes.
	 */
	private Image(Parcel in) {
		url = in.readString();
		thumbUrl = in.readString();
		width = in.readInt();
		height = in.readInt();
	}
	@Override
	public String toString() {
		return "Image [url=" + url + ", thumbUrl=" + thumbUrl + ", width="
				+ width + ", height=" + height + "]";
	}
}
