/*
 * Holds one forum's data and converts it between a database row, a server JSON object and a
 * Parcel. The Cursor constructor reads columns by position, while toContentValues writes them by
 * name. Admins are kept as a User array and stored in the row as a JSON array string, through
 * parseAdmins and adminsToJson. compareTo orders forums only by isMine, so a sort puts forums not
 * marked as mine before those that are.
 */
package com.valbelix.xueba.entity.circle;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valbelix.xueba.entity.User;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛类
 *
 */
public class Forum implements Parcelable, Comparable {

	public int forumId;
	public int classId;
	public String className;
	public String name;
	public String intro;
	public String pic;
	public int userNum;
	public int postNum;
	public boolean isRecommend = false;

	public int localType = 0;
	public boolean isMine = false;	//是否我的圈
	public String postTitle;
	public boolean hasSignin;
	public boolean isJoined;
	public User[] admins = null;

	public Forum() {
	}

	/**
	 * Reads columns by fixed position 0 to 11, so the query's column order must follow the key
	 * order used in toContentValues. hasSignin, isJoined and isMine are not read and keep their
	 * defaults.
	 */
	public Forum(Cursor cursor) {
		forumId = cursor.getInt(0);
		classId = cursor.getInt(1);
		className = cursor.getString(2);
		name = cursor.getString(3);
		intro = cursor.getString(4);
		pic = cursor.getString(5);
		userNum = cursor.getInt(6);
		postNum = cursor.getInt(7);
		localType = cursor.getInt(8);
		// Only exactly 1 counts as recommended; 0 or any other value gives false.
		isRecommend = cursor.getInt(9) == 1 ? true : false;
		postTitle = cursor.getString(10);
		parseAdmins(cursor.getString(11));
	}
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("forum_id", forumId);
		values.put("class_id", classId);
		values.put("class_name", className);
		values.put("name", name);
		values.put("intro", intro);
		values.put("pic", pic);
		values.put("user_num", userNum);
		values.put("post_num", postNum);
		values.put("local_type", localType);
		values.put("is_recommend", isRecommend ? 1 : 0);
		values.put("post_title", postTitle);
		// Puts null for this column when admins is null or when serializing it throws.
		values.put("forum_admins", adminsToJson());
		return values;
	}

	/**
	 * classId, className and localType come from the caller, not from obj. Missing keys become 0,
	 * false or "" through the opt methods. The post count is read from "sum_num" and the latest
	 * post title from "newest_post".
	 */
	public Forum(JSONObject obj, int classId, String className, int localType) {
		this.classId = classId;
		this.className = className;

		forumId = obj.optInt("forum_id");
		name = obj.optString("name");
		intro = obj.optString("intro");
		pic = obj.optString("pic");
		userNum = obj.optInt("user_num");
		postNum = obj.optInt("sum_num");
		isRecommend = obj.optInt("is_recommend") == 1 ? true : false;
		this.localType = localType;
		postTitle = obj.optString("newest_post");
		hasSignin = obj.optBoolean("has_sign_in");
		isJoined = obj.optBoolean("is_joined");
		parseAdmins(obj.optString("regular_admins"));
	}

	/**
	 * Leaves admins untouched on null, empty or malformed input. Otherwise it replaces admins with
	 * an array sized to the JSON array, and any entry that is not an object leaves a null slot.
	 * For example, "[{...}, 5]" gives a two-element array whose second element is null.
	 */
	public void parseAdmins(String adminsJson) {
		if (!TextUtils.isEmpty(adminsJson)) {
			try {
				JSONArray admins = new JSONArray(adminsJson);
				if (admins != null) {
					int length = admins.length();
					this.admins = new User[length];
					for (int i = 0; i < length; i++) {
						JSONObject adminJson = admins.optJSONObject(i);
						if (adminJson != null) {
							this.admins[i] = new User(adminJson);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when admins is null, and "[]" for an empty array. An exception from toJson is
	 * logged and also yields null.
	 */
	public String adminsToJson() {
		String json = null;
		if (admins != null) {
			try {
				JSONArray adminJson = new JSONArray();
				for (User user : admins) {
					adminJson.put(user.toJson());
				}
				json = adminJson.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(forumId);
		out.writeInt(classId);
		out.writeString(className);
		out.writeString(name);
		out.writeString(intro);
		out.writeString(pic);
		out.writeInt(userNum);
		out.writeInt(postNum);
		out.writeInt(isRecommend ? 1 : 0);
		out.writeParcelableArray(admins, 0);
		out.writeInt(isJoined ? 1 : 0);
	}

	public static final Parcelable.Creator<Forum> CREATOR = new ForumCreator();

	@Override
	public int compareTo(Object o) {
		return compareByMine((Forum) o);
	}

	/**
	 * Returns 1 when only this forum is mine, -1 when only the other is, and 0 when both match.
	 * For example, mine compared to not-mine gives 1, so the mine forum sorts after.
	 */
	public int compareByMine(Forum o) {
		int result = 0;
		if (isMine && !o.isMine) {
			result = 1;
		} else if (!isMine && o.isMine) {
			result = -1;
		}
		return result;
	}

	@Override
	public String toString() {
		return "Forum [forumId=" + forumId + ", classId=" + classId
				+ ", className=" + className + ", name=" + name + ", intro="
				+ intro + ", pic=" + pic + ", userNum=" + userNum
				+ ", postNum=" + postNum + ", isRecommend=" + isRecommend
				+ ", localType=" + localType + ", isMine=" + isMine
				+ ", postTitle=" + postTitle + ", hasSignin=" + hasSignin
				+ ", isJoined=" + isJoined + ", admins="
				+ Arrays.toString(admins) + "]";
	}

}
