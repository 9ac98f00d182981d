/*
 * Represents a comment on a post, with its author, attached images and an inline list of
 * sub-comments, and converts it between server JSON, a database row and a Parcel. toContentValues
 * stores the user, pictures and sub-comments as JSON strings, and the Cursor constructor parses
 * them back through parsePics and parseSubComments. Sub-comments are built with this comment's id,
 * so commentId must be set before they are parsed. The emoticon-rendered text is computed on first
 * request and then cached.
 */
package com.valbelix.xueba.model.circle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valbelix.xueba.model.User;
import com.valbelix.xueba.config.EmotionText;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable{
	public long commentId;
	public long postId;
	public Image[] pics;
	public String content;
	public User user;
	public int floor;
	public SubComment[] subComments;
	/**
	 * Kept apart from the subComments array and never derived from its length.
	 */
	public int subCommentNum = 0;
	public int addTime;
	public boolean isHost;
	
	/**
	 * Cache for getFormattedContent; it is neither parcelled nor stored, so each new instance
	 * renders the text again.
	 */
	private CharSequence formattedContent;
	
	public Comment(){}
	
	/**
	 * Reads columns by position 0 to 9, so the query must project them in the order in which
	 * toContentValues lists its keys.
	 */
	public Comment(Cursor cursor){
		commentId = cursor.getLong(0);
		postId = cursor.getLong(1);
		// A missing or malformed user string leaves user null instead of failing the whole row.
		try{
			String userString = cursor.getString(2);
			if(!TextUtils.isEmpty(userString)){
				this.user = new User(new JSONObject(cursor.getString(2)));
			}
		}catch(Exception e){}
		content = cursor.getString(3);
		parsePics(cursor.getString(4));
		floor = cursor.getInt(5);
		// Runs after commentId is read from position 0, so each SubComment receives this comment's
		// id.
		parseSubComments(cursor.getString(6));
		subCommentNum = cursor.getInt(7);
		addTime = cursor.getInt(8);
		isHost = cursor.getInt(9)!=0;
	}
	
	public Comment(JSONObject row){
		try {
			commentId = row.optLong("comment_id");
			postId = row.optLong("post_id");
			JSONObject userRow = row.optJSONObject("user");
			if(userRow != null){
				user = new User(userRow);
			}
			content = row.optString("content");
			if(row.has("pics")){
				JSONArray picsRow = row.optJSONArray("pics");
				// An empty or non-array pics value leaves pics null rather than a zero-length
				// array; entries that are not objects stay null inside the array.
				if(picsRow != null && picsRow.length()>0){
					int size = picsRow.length();
					pics = new Image[size];
					for(int i=0;i<size;i++){
						JSONObject imageRow = picsRow.optJSONObject(i);
						if(imageRow != null){
							pics[i] = new Image(imageRow);
						}
					}
				}
			}
			floor = row.optInt("floor");
			subCommentNum = row.optInt("sub_comment_num");
			JSONArray subRow = row.optJSONArray("sub_comments");
			if(subRow != null){
				int subSize = subRow.length();
				if(subSize > 0){
					subComments = new SubComment[subSize];
					for(int i=0;i<subSize;i++){
						JSONObject commentRow = subRow.optJSONObject(i);
						if(commentRow != null){
							subComments[i] = new SubComment(commentRow, commentId);
						}
					}
				}
			}
			
			addTime = row.optInt("add_time");
			// Any non-zero is_host, such as 1, counts as true; 0 or a missing key gives false.
			isHost = row.optInt("is_host") != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The result is cached on the first call, so later changes to content do not show in the
	 * returned text.
	 */
	public CharSequence getFormattedContent(Context context){
		if(formattedContent == null){
			formattedContent = EmotionText.getInstance(context).replaceEmotions(context, (CharSequence) content, EmotionText.getTextSize(context));
		}
		return formattedContent;
	}
	
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("comment_id", commentId);
		cv.put("post_id", postId);
		if(user != null){
			cv.put("user", user.toJsonString());
		}else{
			cv.putNull("user");
		}
		cv.put("content", content);
		cv.put("pic", this.picsToJson());
		cv.put("floor", floor);
		cv.put("sub_comments", this.subCommentsToJson());
		cv.put("sub_comment_num", subCommentNum);
		cv.put("add_time", addTime);
		cv.put("is_host", isHost?1:0);
		return cv;
	}
	
	/**
	 * Returns a JSON array string in every case, "[]" when there are no pictures, so the pic
	 * column gets a parseable value.
	 */
	private String picsToJson(){
		JSONArray jsonArr = new JSONArray();
		if(pics != null && pics.length > 0){
			for(Image image : pics){
				try{
					jsonArr.put(image.toJson());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return jsonArr.toString();
	}
	
	/**
	 * Malformed JSON is ignored and pics keeps its previous value; an empty array also leaves it
	 * untouched.
	 */
	private void parsePics(String data){
		try{
			JSONArray jsonArr = new JSONArray(data);
			if(jsonArr != null && jsonArr.length()>0){
				int size = jsonArr.length();
				pics = new Image[size];
				for(int i=0;i<size;i++){
					JSONObject row = jsonArr.getJSONObject(i);
					pics[i] = new Image(row);
				}
			}
		}catch(JSONException e){}
	}
	
	private String subCommentsToJson(){
		JSONArray jsonArr = new JSONArray();
		if(subComments != null && subComments.length > 0){
			for(SubComment subComment : subComments){
				jsonArr.put(subComment.toJson());
			}
		}
		return jsonArr.toString();
	}
	
	private void parseSubComments(String data){
		try{
			JSONArray jsonArr = new JSONArray(data);
			if(jsonArr != null && jsonArr.length()>0){
				int size = jsonArr.length();
				subComments = new SubComment[size];
				for(int i=0;i<size;i++){
					JSONObject row = jsonArr.getJSONObject(i);
					subComments[i] = new SubComment(row, commentId);
				}
			}
		}catch(JSONException e){}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(commentId);
		dest.writeLong(postId);
		dest.writeString(content);
		dest.writeParcelable(user, 0);
		dest.writeParcelableArray(pics, 0);
		dest.writeInt(floor);
		dest.writeParcelableArray(subComments, 0);
		dest.writeInt(subCommentNum);
		dest.writeInt(addTime);
		dest.writeInt(isHost?1:0);
	}
	
	public static final Parcelable.Creator<Comment> CREATOR
			= new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}
		
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
	
	private Comment(Parcel in) {
		commentId = in.readLong();
		postId = in.readLong();
		content = in.readString();
		user = in.readParcelable(User.class.getClassLoader());
		// readParcelableArray returns a Parcelable[], and casting that array to Image[] would
		// throw ClassCastException, so each element is cast into a new typed array.
		Parcelable[] parcelablePics = in.readParcelableArray(Image.class.getClassLoader());
		if(parcelablePics != null){
			pics = new Image[parcelablePics.length];
			for(int i=0;i<parcelablePics.length;i++){
				pics[i] = (Image) parcelablePics[i];
			}
		}
		floor = in.readInt();
		Parcelable[] parcelableSubComments = in.readParcelableArray(SubComment.class.getClassLoader());
		if(parcelableSubComments != null){
			subComments = new SubComment[parcelableSubComments.length];
			for(int i=0;i<parcelableSubComments.length;i++){
				subComments[i] = (SubComment) parcelableSubComments[i];
			}
		}
		subCommentNum = in.readInt();
		addTime = in.readInt();
		isHost = in.readInt() != 0;
	}
	@Override
	public String toString() {
		return "Comment [commentId=" + commentId + ", postId=" + postId
				+ ", content=" + content + ", user=" + user + ", pics="
				+ Arrays.toString(pics) + ", floor=" + floor
				+ ", subComments=" + Arrays.toString(subComments)
				+ ", subCommentNum=" + subCommentNum + ", addTime=" + addTime
				+ ", isHost=" + isHost + "]";
	}
}
