/*
 * Models a photo tag with an optional Position on the image: it is parsed from JSON, reduced to
 * name and position by toJson, and written to a Parcel that TagCreator reads back, with Position
 * handled the same way through PositionCreator.
 */
package com.valbelix.xueba.entity.photo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Tag implements Parcelable{

	/**
	 * 标签id
	 */
	public int id;
	
	/**
	 * 标签称
	 */
	public String name;
	
	/**
	 * 标签类型
	 */
	public int type;
	
	/**
	 * 照片数目
	 */
	public int photoNum;
	
	/**
	 * 加入时间
	 */
	public int addTime;
	
	/**
	 * 标签所在图片的位置
	 */
	public Position position;
	
	public String last;
	
	public Tag() {
		super();
	}
	
	public Tag(JSONObject json) {
		super();
		id = json.optInt("id");
		name = json.optString("name");
		type = json.optInt("type");
		photoNum = json.optInt("photo_num");
		addTime = json.optInt("add_time");
		JSONObject pos = json.optJSONObject("position");
		if (null != pos)
			position = new Position(pos);
		last = json.optString("last");
	}
	
	/**
	 * Only name and position go into the result; if put throws, the object built so far is
	 * returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			if (null != position) {
				JSONObject pos = new JSONObject();
				pos.put("turn", position.turn);
				// A NaN x or y makes put throw, so the position is left out while name stays.
				pos.put("x", position.x);
				pos.put("y", position.y);
				json.put("position", pos);
			}
		} catch (Exception e) {}
		return json;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeInt(photoNum);
		dest.writeInt(addTime);
		// last is not part of this layout; a null position is written as null and read back as
		// null.
		dest.writeParcelable(position, 0);
	}
	public static final Parcelable.Creator CREATOR = new TagCreator();
	
	/**
	 * 标签位置
	 */
	public static class Position implements Parcelable {

		/**
		 * 图片的旋转角度
		 */
		public int turn;
		
		/**
		 * 标签x坐标
		 */
		public double x;
		
		/**
		 * 标签y坐标
		 */
		public double y;
		
		public Position() {
			super();
		}
		
		public Position(JSONObject json) {
			super();
			turn = json.optInt("turn", 0);
			// optDouble gives NaN for a missing or non-numeric key.
			x = json.optDouble("x");
			y = json.optDouble("y");
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(turn);
			dest.writeDouble(x);
			dest.writeDouble(y);
		}
		public static final Parcelable.Creator CREATOR = new PositionCreator();
	}
}
