/*
 * Represents a system notification on top of Message2. It takes the content and router strings
 * from the data JSON and writes them with the common fields to a Parcel.
 */
package com.valbelix.xueba.entity.circle;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 系统消息数据对象
 * 
 */
public class MessageSys extends Message2 implements Parcelable {
	public String content;
	public String router;

	public MessageSys() {
		super();
	}

	public MessageSys(JSONObject json, long addTime) {
		super(json, addTime);
		parseExtra(data);
	}

	public MessageSys(Cursor cursor) {
		super(cursor);
		parseExtra(data);
	}

	/**
	 * Missing keys give "". Malformed JSON leaves both fields null.
	 */
	private void parseExtra(String data) {
		if (data != null) {
			try {
				JSONObject json = new JSONObject(data);
				router = json.optString("router");
				content = json.optString("content");
			} catch (Exception e) {
			}
		}
	}

	public static final Parcelable.Creator<MessageSys> CREATOR = new MessageSysCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(messageId);
		out.writeInt(type);
		out.writeLong(uid);
		out.writeInt(addTime);
		out.writeString(content);
		out.writeString(router);
		out.writeString(data);
	}

}
