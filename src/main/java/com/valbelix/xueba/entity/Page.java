package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A knowledge channel. Type "0" is the material list; any other type is a news page loaded from
 * url.
 */
public class Page implements Parcelable {
	public String id;
	public String type;
	public String title;
	public String url;

	public Page() {
	}

	public Page(JSONObject object) {
		id = object.optString("id");
		type = object.optString("type");
		title = object.optString("title");
		url = object.optString("url");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes id, title and url, the order PageCreator reads them in.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(url);
	}

	public static final Parcelable.Creator CREATOR = new PageCreator();
}
