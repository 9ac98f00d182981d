/*
 * Describes a discussion forum together with the class it belongs to, and converts it between
 * server JSON, a database row and a Parcel. The class id and name are not read from the forum
 * JSON; the caller passes them in. toContentValues, the Cursor constructor and the Parcel pair all
 * keep the same field order: forum id, class id, class name, name, intro, pic, user count and post
 * count.
 */
package com.valbelix.xueba.model.circle;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Forum implements Parcelable{
	public int forumId;
	public String name;
	public String intro;
	public String pic;
	public int userNum;
	public int postNum;
	public int classId;
	public String className;
	
	public Forum(){}
	/**
	 * optInt and optString turn missing numeric keys into 0 and missing strings into empty
	 * strings.
	 */
	public Forum(JSONObject row, int classId, String className){
		this.classId = classId;
		this.className = className;
		forumId = row.optInt("forum_id");
		name = row.optString("name");
		intro = row.optString("intro");
		pic = row.optString("pic");
		userNum = row.optInt("user_num");
		postNum = row.optInt("post_num");
	}
	/**
	 * Reads by position, so the query must select its columns in the order in which
	 * toContentValues puts them.
	 */
	public Forum(Cursor cursor){
		forumId = cursor.getInt(0);
		classId = cursor.getInt(1);
		className = cursor.getString(2);
		name = cursor.getString(3);
		intro = cursor.getString(4);
		pic = cursor.getString(5);
		userNum = cursor.getInt(6);
		postNum = cursor.getInt(7);
	}
	
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		cv.put("forum_id", forumId);
		cv.put("class_id", classId);
		cv.put("class_name", className);
		cv.put("name", name);
		cv.put("intro", intro);
		cv.put("pic", pic);
		cv.put("user_num", userNum);
		cv.put("post_num", postNum);
		return cv;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(forumId);
		dest.writeInt(classId);
		dest.writeString(className);
		dest.writeString(name);
		dest.writeString(intro);
		dest.writeString(pic);
		dest.writeInt(userNum);
		dest.writeInt(postNum);
	}
	
	public static final Parcelable.Creator<Forum> CREATOR
			= new Parcelable.Creator<Forum>() {
		public Forum createFromParcel(Parcel in) {
			return new Forum(in);
		}
		
		public Forum[] newArray(int size) {
			return new Forum[size];
		}
	};
	/**
	 * Must read in exactly the order writeToParcel writes, or the later values land in the wrong
	 * fields.
	 */
	private Forum(Parcel in){
		forumId = in.readInt();
		classId = in.readInt();
		className = in.readString();
		name = in.readString();
		intro = in.readString();
		pic = in.readString();
		userNum = in.readInt();
		postNum = in.readInt();
	}
	@Override
	public String toString() {
		return "Forum [forumId=" + forumId + ", classId=" + classId
				+ ", className=" + className + ", name=" + name + ", intro="
				+ intro + ", pic=" + pic + ", userNum=" + userNum
				+ ", postNum=" + postNum + "]";
	}
}
