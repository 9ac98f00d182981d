/*
 * Holds an entry with id, name, pinyin and pinyin initials parsed from JSON, and supports a
 * shallow copy and Parcel round-trips.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Education implements Parcelable, Cloneable {
	public String id;
	public String name;
	public String pinyin;
	public String pinyinInitials;

	@Override
	public Object clone() {
		return copy();
	}

	public Education(JSONObject object) {
		id = object.optString("id");
		name = object.optString("name");
		pinyin = object.optString("pinyin");
		// The initials come from the "py" key, and a missing key yields an empty string.
		pinyinInitials = object.optString("py");
	}

	public Education() {
	}

	public Education copy() {
		Education edu = null;
		try {
			// The copy is shallow and shares the same String objects. Any exception is swallowed,
			// and null is returned.
			edu = (Education) super.clone();
		} catch (Exception e) {
		}
		return edu;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(pinyin);
		dest.writeString(pinyinInitials);
	}

	public static final Parcelable.Creator<Education> CREATOR = new Parcelable.Creator<Education>() {
		public Education createFromParcel(Parcel in) {
			Education edu = new Education();
			edu.id = in.readString();
			edu.name = in.readString();
			edu.pinyin = in.readString();
			edu.pinyinInitials = in.readString();
			return edu;
		}

		public Education[] newArray(int size) {
			return new Education[size];
		}
	};
}
