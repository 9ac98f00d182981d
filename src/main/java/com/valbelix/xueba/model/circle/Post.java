/*
 * Holds one forum post and moves it between three forms: the server's JSON (the JSONObject
 * constructor), a local database row (the Cursor constructor and toContentValues, which use the
 * same column order) and a Parcel (writeToParcel, read back through CREATOR). Pictures are kept in
 * the database as a JSON array string, read by parsePics and written by picsToJson. getDisplayText
 * builds a line of tag icons followed by the title with emotions replaced, and caches it after the
 * first call. copy gives the new post its own User and pics array, so a caller can change those
 * without touching the original.
 */
package com.valbelix.xueba.model.circle;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;

import com.valbelix.xueba.R;
import com.valbelix.xueba.model.User;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.widget.TagImageSpan;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Parcelable, Cloneable{
	// 帖子 ID
	public long postId;
	// 版面id
	public int forumId;
	// 版面名称
	public String forumName;
	// 发帖人
	public User user;
	// 标题
	public String title;
	// 内容
	public String content;
	// 是否是精华帖
	public boolean isElite;
	// 是否置顶
	public boolean isTop = false;
	// 是否是热帖
	public boolean isHot = false;
	// 图片信息
	public Image[] pics;
	// 回复数
	public int commentNum;
	// 楼层数
	public int floorNum;
	// 该帖最后一个回复评论的发布时间
	public int lastCommentTime;
	// 发帖时间
	public int addTime;
	// 是否含有图片
	public boolean hasPic = false;

	// 本地数据库使用
	public int localType = 1;
	// 用于本地表中排序
	public int localOrder = 1;

	/**
	 * Stored with the database row and the parcel but never read from JSON, so posts built from
	 * server data keep 0 here.
	 */
	public int itemPosition = 0;
	public int itemOffset = 0;
	
	// 显示的内容
	@SuppressLint("NewApi")
	private CharSequence displayText;

	/**
	 * Android rebuilds posts from parcels through this creator, which must read fields in the
	 * order writeToParcel writes them.
	 */
	public static final Parcelable.Creator CREATOR = new PostCreator();
	
	@Override
	public Object clone() {
		// Delegates to copy, so clone returns the same partly deep copy, or null when super.clone
		// throws.
		return copy();
	}

	public Post(){
		
	}

	/**
	 * localType and localOrder come from the caller, not the JSON; every other field falls back to
	 * 0, false or the opt default when its key is missing.
	 */
	public Post(JSONObject obj, int localType, int localOrder){
		this.localType = localType;
		this.localOrder = localOrder;
		this.postId = obj.optLong("post_id");
		this.forumId = obj.optInt("forum_id");
		this.forumName = obj.optString("forum_name");
		if (obj.has("user")) {
			JSONObject userObj = obj.optJSONObject("user");
			if (userObj != null) {
				this.user = new User(userObj);
			}
		}
		this.title = obj.optString("title");
		this.content = obj.optString("content");
		// Flags arrive as integers, and any non-zero value counts as true.
		this.isElite = obj.optInt("is_elite") != 0;
		this.isTop = obj.optInt("is_top") != 0;
		this.isHot = obj.optInt("is_hot") != 0;
		// pics stays null when the key is missing, is not an array, or is empty; an entry that is
		// not an object leaves its slot null, so readers of pics must allow null elements.
		if (obj.has("pics")) {
			JSONArray picsArray = obj.optJSONArray("pics");
			if (picsArray != null) {
				if (picsArray.length() > 0) {
					int count = picsArray.length();
					this.pics = new Image[count];
					JSONObject imgObj;
					for (int i = 0; i < count; i++) {
						imgObj = picsArray.optJSONObject(i);
						if (imgObj == null) 
							continue;
						
						this.pics[i] = new Image(imgObj);
					}
				}
			}
		}
		
		this.hasPic = obj.optInt("has_pic") != 0;
		this.floorNum = obj.optInt("floor_num");
		this.commentNum = obj.optInt("comment_num");
		this.lastCommentTime = obj.optInt("last_comment_time");
		this.addTime = obj.optInt("add_time");
	}
	
	/**
	 * Columns are read by position, so the query must list them in the order toContentValues names
	 * them, post_id at 0 through item_offset at 18.
	 */
	public Post(Cursor cursor) {
		postId = cursor.getLong(0);
		forumId = cursor.getInt(1);
		forumName = cursor.getString(2);
		// A malformed user JSON is only logged; user stays null and the rest of the row still
		// loads.
		try {
			String userStr = cursor.getString(3);
			if (!TextUtils.isEmpty(userStr)) {
				user = new User(new JSONObject(userStr));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		title = cursor.getString(4);
		content = cursor.getString(5);
		// Stored flags are tested with > 0 rather than != 0; both agree on the 0 and 1 values
		// toContentValues writes.
		isElite = cursor.getInt(6) > 0;
		isTop = cursor.getInt(7) > 0;
		isHot = cursor.getInt(8) > 0;
		parsePics(cursor.getString(9));
		hasPic = cursor.getInt(10) > 0;
		floorNum = cursor.getInt(11);
		commentNum = cursor.getInt(12);
		localType = cursor.getInt(13);
		lastCommentTime = cursor.getInt(14);
		addTime = cursor.getInt(15);
		localOrder = cursor.getInt(16);
		itemPosition = cursor.getInt(17);
		itemOffset = cursor.getInt(18);
	}

	/**
	 * A null or empty string, or invalid JSON (which is logged), leaves pics as it was.
	 */
	private void parsePics(String picsStr) {
		if (!TextUtils.isEmpty(picsStr)) {
			try {
				JSONArray picsArray = new JSONArray(picsStr);
				if (picsArray != null && picsArray.length() > 0) {
					int count = picsArray.length();
					pics = new Image[count];
					for (int i = 0; i < count; i++) {
						JSONObject picObj = picsArray.optJSONObject(i);
						if (picObj == null)
							continue;

						pics[i] = new Image(picObj);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * type常量转换
	 * 
	 * @param type
	 *            localType
	 * @return 用于api请求的type String值
	 */
	public static String typeToString(int type) {
		// Any value other than 1 or 2 maps to null.
		if (type == 1)
			return "1";
		else if (type == 2)
			return "2";
		return null;
	}

	@SuppressLint("NewApi")
	public CharSequence getDisplayText(Context context, boolean isHomeTopic){
		// Built once and cached: later calls return the first result even if context or
		// isHomeTopic differ, and later changes to the title or flags do not show.
		if(displayText == null){
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
			// A top post on the home list shows only the top icon; its pic, hot and elite icons
			// are skipped.
			if(isHomeTopic && isTop){
				TagImageSpan tagImageSpan;
				String topTag = "top";
				Bitmap topBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_post_top);
				tagImageSpan = new TagImageSpan(context, topBitmap, DynamicDrawableSpan.ALIGN_BASELINE, 2);
				stringBuilder.append(topTag);
				stringBuilder.setSpan(tagImageSpan, 0, topTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				stringBuilder.append(" ");
			}else{
				TagImageSpan tagImageSpan;
				// position marks where the next icon's placeholder starts, and each tag adds its
				// length plus one space; with hasPic and isHot, pic spans 0 to 3, hot spans 4 to
				// 7, and the title starts at 8.
				int position = 0;
				String picTag = "pic";
				if(hasPic){
					Bitmap picBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_post_pic);
					tagImageSpan = new TagImageSpan(context, picBitmap, DynamicDrawableSpan.ALIGN_BASELINE, 2);
					stringBuilder.append(picTag);
					stringBuilder.setSpan(tagImageSpan, position, position + picTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					stringBuilder.append(" ");
					position += picTag.length() + 1;
				}
				if(isHot){
					String hotTag = "hot";
					Bitmap hotBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_post_hot);
					tagImageSpan = new TagImageSpan(context, hotBitmap, DynamicDrawableSpan.ALIGN_BASELINE, 2);
					stringBuilder.append(hotTag);
					stringBuilder.setSpan(tagImageSpan, position, position + hotTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					stringBuilder.append(" ");
					position += hotTag.length() + 1;
				}
				if(isElite){
					String eliteTag = "elite";
					Bitmap eliteBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_post_elite);
					tagImageSpan = new TagImageSpan(context, eliteBitmap, DynamicDrawableSpan.ALIGN_BASELINE, 2);
					stringBuilder.append(eliteTag);
					stringBuilder.setSpan(tagImageSpan, position, position + eliteTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					stringBuilder.append(" ");
					position += eliteTag.length() + 1;
				}
			}
			// A null title becomes empty, so an untitled post still gets its icon prefix.
			stringBuilder.append(title == null ? "" : title);
			CharSequence result = EmotionText.getInstance(context).replaceEmotions(context, stringBuilder, EmotionText.getTextSize(context));
			this.displayText = result;
		}
		return displayText;
	}
	
	/**
	 * Keys follow the Cursor constructor's column order; user, content and pics are left out when
	 * null or empty, so those columns keep whatever the insert or update gives them.
	 */
	public ContentValues toContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put("post_id", postId);
		contentValues.put("forum_id", forumId);
		contentValues.put("forum_name", forumName);
		if(user != null)
			contentValues.put("user", user.toJsonString());
		contentValues.put("title", title);
		if(!TextUtils.isEmpty(content))
			contentValues.put("content", content);
		contentValues.put("is_elite", isElite ? 1 : 0);
		contentValues.put("is_top", isTop ? 1 : 0);
		contentValues.put("is_hot", isHot ? 1 : 0);
		if (pics != null && pics.length > 0) {
			contentValues.put("pics", picsToJson());
		}
		contentValues.put("has_pic", hasPic ? 1 : 0);
		contentValues.put("floor_num", floorNum);
		contentValues.put("comment_num", commentNum);
		contentValues.put("local_type", localType);
		contentValues.put("last_comment_time", lastCommentTime);
		contentValues.put("add_time", addTime);
		contentValues.put("local_order", localOrder);
		contentValues.put("item_position", itemPosition);
		contentValues.put("item_offset", itemOffset);
		return contentValues;
	}

	/**
	 * A null entry or a failing toJson is logged and skipped, so the result can hold fewer items
	 * than pics; a null or empty pics gives an empty array.
	 */
	private String picsToJson() {
		JSONArray picsArray = new JSONArray();
		if (pics != null && pics.length > 0) {
			for (Image pic : pics) {
				try {
					picsArray.put(pic.toJson());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return picsArray.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the order the creator has to read back.
		dest.writeLong(postId);
		dest.writeInt(forumId);
		dest.writeString(forumName);
		dest.writeParcelable(user, 0);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeInt(isElite ? 1 : 0);
		dest.writeInt(isTop ? 1 : 0);
		dest.writeInt(isHot ? 1 : 0);
		dest.writeParcelableArray(pics, 0);
		dest.writeInt(hasPic ? 1 : 0);
		dest.writeInt(floorNum);
		dest.writeInt(commentNum);
		dest.writeInt(localType);
		dest.writeInt(lastCommentTime);
		dest.writeInt(addTime);
		dest.writeInt(localOrder);
		dest.writeInt(itemPosition);
		dest.writeInt(itemOffset);
	}
	
	/**
	 * super.clone copies every field shallowly, including the cached displayText; user and the
	 * pics array are then replaced so edits to them stay separate.
	 */
	public Post copy() {
		Post newPost = null;
		try {
			newPost = (Post) super.clone();
			if (this.user != null) {
				newPost.user = this.user.copy();
			}else {
				newPost.user = null;
			}
			if (this.pics != null) {
				// Only the array is copied; the Image objects inside it are shared with the
				// original.
				newPost.pics = Arrays.copyOf(this.pics, this.pics.length);
			}else {
				newPost.pics = null;
			}
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return newPost;
	}

	@Override
	public String toString() {
		return "Post [postId=" + postId + ", forumId=" + forumId + ", forumName=" + forumName + ", user=" + user + ", title=" + title + ", pics="
				+ Arrays.toString(pics) + ", isElite=" + isElite + ", content=" + content + ", hasPic=" + hasPic
				+ ", isTop=" + isTop + ", isHot=" + isHot + ", commentNum=" + commentNum + ", floorNum=" + floorNum + ", lastCommentTime="
				+ lastCommentTime + ", addTime=" + addTime + ", localType=" + localType + ", localOrder=" + localOrder + ", itemPosition=" + itemPosition
				+ ", itemOffset=" + itemOffset + "]";
	}
	
}
