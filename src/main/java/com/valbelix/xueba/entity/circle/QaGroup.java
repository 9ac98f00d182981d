/*
 * Holds one answer group under a question: its id, the first answer, the parent question id, a
 * discussion count, three flags and a time. It is built from a database row or a server JSON
 * object, written back as ContentValues, and carried through a Parcel whose write and read orders
 * must match.
 */
package com.valbelix.xueba.entity.circle;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 讨论组实体类
 *
 */
public class QaGroup implements Parcelable{
	
	public long groupId;
	public Answer answer;
	public long questionId;
	public int discussionNum;
	public boolean adopted;
	public int addTime;
	public boolean thanked;
	public boolean askedAdopt;
	
	/**
	 * Leaves every field at its Java default, with answer null; CREATOR fills the fields
	 * afterwards.
	 */
	public QaGroup(){
		
	}
	
	/**
	 * Indices follow the query's column order: thanked is column 5 and addTime column 6. A
	 * malformed stored discussion is logged and leaves answer null.
	 */
	public QaGroup(Cursor cursor){
		groupId = cursor.getLong(0);
		try{
			String discussion = cursor.getString(1);
			if (!TextUtils.isEmpty(discussion))
				answer = new Answer(new JSONObject(discussion));
		}catch(Exception e){
			e.printStackTrace();
		}
		questionId = cursor.getLong(2);
		discussionNum = cursor.getInt(3);
		adopted = cursor.getInt(4) > 0;
		thanked = cursor.getInt(5) > 0;
		addTime = cursor.getInt(6);
		askedAdopt = cursor.getInt(7) > 0;
	}

	/**
	 * The question id comes from the caller because the group JSON is not read for it. The first
	 * answer is taken only when first_discussion holds an object, and each flag is true for any
	 * nonzero int.
	 */
	public QaGroup(JSONObject qaJson, long questionId) {
		this.questionId = questionId;
		groupId = qaJson.optLong("id");
		if(qaJson.has("first_discussion")){
			JSONObject jObject = qaJson.optJSONObject("first_discussion");
			if(jObject != null)
				answer = new Answer(jObject);
		}
		discussionNum = qaJson.optInt("discussion_num");
		adopted = qaJson.optInt("adopted") != 0;
		thanked = qaJson.optInt("thanked") != 0;
		askedAdopt = qaJson.optInt("asked_adopt") != 0;
		addTime = qaJson.optInt("add_time");
	}

	/**
	 * The answer is stored as its JSON text under first_discussion and left out when null, so an
	 * update keeps the existing column.
	 */
	public ContentValues toContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put("group_id", groupId);
		if(answer != null)
			contentValues.put("first_discussion", answer.toJson().toString());
		contentValues.put("question_id", questionId);
		contentValues.put("discussion_num", discussionNum);
		contentValues.put("adopted", adopted);
		contentValues.put("thanked", thanked);
		contentValues.put("add_time", addTime);
		contentValues.put("asked_adopt", askedAdopt ? 1 : 0);
		return contentValues;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match createFromParcel; a null answer is written as null and read back as
	 * null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(groupId);
		dest.writeParcelable(answer, 0);
		dest.writeLong(questionId);
		dest.writeInt(discussionNum);
		dest.writeInt(adopted ? 1 : 0);
		dest.writeInt(thanked ? 1 : 0);
		dest.writeInt(addTime);
		dest.writeInt(askedAdopt ? 1 : 0);
	}
	
	public static final Parcelable.Creator<QaGroup> CREATOR = new Creator<QaGroup>() {

		@Override
		public QaGroup createFromParcel(Parcel source) {
			QaGroup c = new QaGroup();
			c.groupId = source.readLong();
			c.answer = source.readParcelable(Answer.class.getClassLoader());
			c.questionId = source.readLong();
			c.discussionNum = source.readInt();
			c.adopted = source.readInt() > 0;
			c.thanked = source.readInt() > 0;
			c.addTime = source.readInt();
			c.askedAdopt = source.readInt() > 0;
			return c;
		}

		@Override
		public QaGroup[] newArray(int size) {
			return new QaGroup[size];
		}
	};
}
