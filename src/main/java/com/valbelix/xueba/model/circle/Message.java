/*
 * Models a message that refers to a forum, a post and a comment, to the user and content that
 * created it, and to a target user and content. It can be built from server JSON or from a stored
 * row. Only the id, type, owner uid, time and raw data string are persisted; parseData rebuilds
 * all other fields from that data. The Parcel form carries both the parsed fields and the raw
 * data, so an unparcelled object needs no reparsing. getFormattedContent renders the creator's
 * text once and caches it.
 */
package com.valbelix.xueba.model.circle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valbelix.xueba.config.EmotionText;

import org.json.JSONObject;

public class Message implements Parcelable{
	/**
	 * Evaluates to "1,2,3", a comma-separated list of three type codes.
	 */
	public static final String TYPE_LIST = TextUtils.join(",", new String[]{String.valueOf(1),String.valueOf(2),String.valueOf(3)});
	
	public long messageId;
	public int type;
	public long uid;
	public int addTime = 0;

	public int forumId;
	public String forumName = null;
	public long postId = 0;
	public String postTitle = null;
	public long commentId = 0;
	public long createUid;
	public String createUserName = null;
	public String createUserAvatar = null;
	public long createContentId = 0;
	public String createContent = null;
	public long targetUid = 0;
	public String targetUserName = null;
	public String targetUserAvatar = null;
	public long targetContentId = 0;
	public String targetContent = null;
	
	/**
	 * Raw JSON from the server; it is the only source of the parsed fields when a message is
	 * loaded from the database.
	 */
	public String data = null;
	
	private CharSequence formattedContent;
	
	public Message(){}
	
	/**
	 * Column positions 0 to 4 must follow the order of the toContentValues keys; the parsed fields
	 * are filled from data afterwards.
	 */
	public Message(Cursor cursor){
		messageId = cursor.getLong(0);
		type = cursor.getInt(1);
		uid = cursor.getLong(2);
		data = cursor.getString(3);
		addTime = cursor.getInt(4);
		parseData(data);
	}
	
	/**
	 * uid comes from the caller, not from the row, and a null row leaves every field at its
	 * default.
	 */
	public Message(JSONObject row, long uid){
		if(row != null){
			this.uid = uid;
			messageId = row.optLong("id");
			type = row.optInt("type");
			addTime = row.optInt("add_time");
			// An absent key gives "", which fails to parse inside parseData and leaves the parsed
			// fields at their defaults.
			data = row.optString("data");
			parseData(data);
		}
	}
	
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		cv.put("message_id", messageId);
		cv.put("type", type);
		cv.put("uid", uid);
		cv.put("data", data);
		cv.put("add_time", addTime);
		return cv;
	}
	
	/**
	 * Each section is optional, and a missing section leaves its fields at 0 or null. An exception
	 * stops parsing, but fields already set keep their values.
	 */
	private void parseData(String data){
		if(data != null){
			try{
				JSONObject jobj = new JSONObject(data);
				JSONObject forumRow = jobj.optJSONObject("forum");
				if(forumRow != null){
					this.forumId = forumRow.optInt("id");
					this.forumName = forumRow.optString("name");
				}
				JSONObject postRow = jobj.optJSONObject("post");
				if(postRow != null){
					this.postId = postRow.optLong("id"); 
					this.postTitle = postRow.optString("title");
				}
				JSONObject commentRow = jobj.optJSONObject("comment");
				if(commentRow != null){
					this.commentId = commentRow.optLong("id");
				}
				JSONObject createUserRow = jobj.optJSONObject("create_user");
				if(createUserRow != null){
					this.createUid = createUserRow.optLong("uid");
					this.createUserName = createUserRow.optString("name");
					this.createUserAvatar = createUserRow.optString("avatar");
				}
				JSONObject createContentRow = jobj.optJSONObject("create_content");
				if(createContentRow != null){
					this.createContentId = createContentRow.optLong("id");
					this.createContent = createContentRow.optString("content");
				}
				JSONObject targetUserRow = jobj.optJSONObject("target_user");
				if(targetUserRow != null){
					this.targetUid = targetUserRow.optLong("uid");
					this.targetUserName = targetUserRow.optString("name");
					this.targetUserAvatar = targetUserRow.getString("avatar");
				}
				JSONObject targetContentRow = jobj.optJSONObject("target_content");
				if(targetContentRow != null){
					this.targetContentId = targetContentRow.optLong("id");
					this.targetContent = targetContentRow.optString("content");
				}
			}catch(Exception e){}
		}
		
	}
	
	/**
	 * Renders createContent, not targetContent, and keeps the result for the lifetime of this
	 * object.
	 */
	public CharSequence getFormattedContent(Context context){
		if(formattedContent == null){
			formattedContent = EmotionText.getInstance(context).replaceEmotions(context, (CharSequence) createContent, EmotionText.getTextSize(context));
		}
		return formattedContent;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor exactly; data comes last, after the parsed
	 * fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(messageId);
		dest.writeInt(type);
		dest.writeLong(uid);
		dest.writeInt(addTime);
		
		dest.writeInt(forumId);
		dest.writeString(forumName);
		dest.writeLong(postId);
		dest.writeString(postTitle);
		dest.writeLong(commentId);
		dest.writeLong(createUid);
		dest.writeString(createUserName);
		dest.writeString(createUserAvatar);
		dest.writeLong(createContentId);
		dest.writeString(createContent);
		dest.writeLong(targetUid);
		dest.writeString(targetUserName);
		dest.writeString(targetUserAvatar);
		dest.writeLong(targetContentId);
		dest.writeString(targetContent);
		
		dest.writeString(data);
	}
	
	public static final Parcelable.Creator<Message> CREATOR
			= new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}
		
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	private Message(Parcel in) {
		messageId = in.readLong();
		type = in.readInt();
		uid = in.readLong();
		addTime = in.readInt();
		
		forumId = in.readInt();
		forumName = in.readString();
		postId = in.readLong();
		postTitle = in.readString();
		commentId = in.readLong();
		createUid = in.readLong();
		createUserName = in.readString();
		createUserAvatar = in.readString();
		createContentId = in.readLong();
		createContent = in.readString();
		targetUid = in.readLong();
		targetUserName = in.readString();
		targetUserAvatar = in.readString();
		targetContentId = in.readLong();
		targetContent = in.readString();
		
		data = in.readString();
	}
}
