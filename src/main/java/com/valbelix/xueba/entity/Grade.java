package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A school grade: code (e.g. 21 = 初一) and its name.
 */
public class Grade implements Parcelable {
	public int code;
	public String name;

	public Grade() {
	}

	/**
	 * From the server's grade list, {id, name}.
	 */
	public Grade(JSONObject object) {
		code = object.optInt("id");
		name = object.optString("name");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<Grade> CREATOR = new GradeCreator();
}
