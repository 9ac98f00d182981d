/*
 * Describes an image by full and thumbnail URL plus pixel size. It converts an image to and from
 * JSON, both singly and as arrays through arrayToJson and parseArray, and writes it to a Parcel.
 * copy and clone make a field-by-field copy through Object.clone.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片类
 * 
 */
public class Image implements Cloneable, Parcelable {

	public String url;
	public String thumbUrl;
	public int width;
	public int height;

	public static final Parcelable.Creator<Image> CREATOR = new ImageCreator();

	public Image() {
	}

	/**
	 * Missing keys give "" for the URLs and 0 for the sizes.
	 */
	public Image(JSONObject obj) {
		url = obj.optString("url");
		thumbUrl = obj.optString("thumb_url");
		width = obj.optInt("width");
		height = obj.optInt("height");
	}
	
	/**
	 * Errors from put are ignored, and the object is returned with whatever fields were set.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("url", url);
			json.put("thumb_url", thumbUrl);
			json.put("width", width);
			json.put("height", height);
		} catch (JSONException e) {
		}
		return json;
	}
	
	/**
	 * Returns "[]" for null or empty input. An element whose serialization throws, such as a null
	 * entry, is logged and left out.
	 */
	public static String arrayToJson(Image[] images) {
		JSONArray array = new JSONArray();
		if (images != null && images.length > 0) {
			for (Image image : images) {
				try {
					array.put(image.toJson());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return array.toString();
	}
	
	/**
	 * Returns null for null, empty or malformed input and for an empty JSON array, so it never
	 * returns a zero-length array. Entries that are not objects leave null slots.
	 */
	public static Image[] parseArray(String json) {
		Image[] images = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray jsonArray = new JSONArray(json);
				if (jsonArray != null && jsonArray.length() > 0) {
					int length = jsonArray.length();
					images = new Image[length];
					for (int i = 0; i < length; i++) {
						JSONObject obj = jsonArray.optJSONObject(i);
						if (obj != null) {
							images[i] = new Image(obj);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return images;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(thumbUrl);
		out.writeInt(width);
		out.writeInt(height);
	}

	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * Because Image implements Cloneable, super.clone succeeds here. The copy shares the same
	 * String references.
	 */
	public Image copy() {
		Image image = null;
		try {
			image = (Image) super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return image;
	}

	@Override
	public String toString() {
		return "Image [url=" + url + ", thumbUrl=" + thumbUrl + ", width="
				+ width + ", height=" + height + "]";
	}

}
