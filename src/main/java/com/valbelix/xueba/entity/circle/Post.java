/*
 * Models a circle post that moves between four forms: the server's JSON object, a local database
 * row read through a Cursor or written as ContentValues, an Android Parcel, and a styled title or
 * summary for display. The Cursor constructor and toContentValues share one column order, and
 * writeToParcel and CREATOR share one field order, so a field added on one side must be added on
 * the other at the same position. getTitle and getSummary build their spanned text lazily into the
 * transient titleText and summaryText caches and reuse it on later calls. clone and deepCopy give
 * a copy whose user and privileges are separate objects.
 */
package com.valbelix.xueba.entity.circle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.view.BaselineImageSpan;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * 帖子实体类
 * 
 */
public class Post implements Parcelable, Cloneable{
	
	/**
	 * 帖子id
	 */
	public long postId;
	/**
	 * 圈子id
	 */
	public int forumId;
	/**
	 * 圈子名称
	 */
	public String forumName;
	/**
	 * 发布用户
	 */
	public User user;
	/**
	 * 帖子标题
	 */
	public String title;
	/**
	 * 帖子内容
	 */
	public String content;
	
	/**
	 * Filled only from the elite_add_time JSON key and written back by toJson; the database row
	 * and the Parcel do not carry it, so objects built from them have 0.
	 */
	public int eliteAddTime;
	/**
	 * 是否已精华
	 */
	public boolean isElite;
	/**
	 * 帖子图片
	 */
	public Image[] pics;
	/**
	 * 有否图片
	 */
	public boolean hasPic;
	/**
	 * 是否顶置
	 */
	public boolean isTop;
	/**
	 * 是否是热帖
	 */
	public boolean isHot;
	/**
	 * 楼层数
	 */
	public int floorNum;
	/**
	 * 评论数
	 */
	public int commentNum;
	/**
	 * 添加时间，服务器端获取
	 */
	public int addTime;
	/**
	 * 最后评论时间
	 */
	public int lastCommentTime;
	/**
	 * 本地类型
	 */
	public int localType;
	/**
	 * 本地显示时顺序
	 */
	public int localOrder;
	/**
	 * itemPosition and itemOffset are stored in the item_position and item_offset columns and
	 * carried through the Parcel, but the JSON constructor leaves them at 0 and toJson does not
	 * write them.
	 */
	public int itemPosition;
	public int itemOffset;
	/**
	 * 是否是新帖
	 */
	public boolean isNew;
	/**
	 * Stays null unless the JSON has a privileges object or the database column holds parseable
	 * JSON; deepCopy gives the copy its own Privilege.
	 */
	public Privilege privileges;
	/**
	 * 是否已锁定
	 */
	public boolean isLocked;
	/**
	 * 喜欢数
	 */
	public int likeNum;
	
	/**
	 * An empty string, not null, when the JSON lacks forum_pic, because optString returns an empty
	 * string for a missing key.
	 */
	public String forumPic;
	
	/**
	 * Not persisted, parceled or written to JSON; each constructor starts it false and clone
	 * copies it as it is.
	 */
	public boolean selected;
	
	/**
	 * Display caches filled by getTitle and getSummary; they are transient and absent from the
	 * Parcel, so a received Post rebuilds them on first use.
	 */
	public transient CharSequence titleText;
	public transient CharSequence summaryText;
	
	/**
	 * Returns a deepCopy rather than the field-by-field shallow copy Object.clone would give.
	 */
	@Override
	public Object clone() {
		return deepCopy();
	}

	/**
	 * Maps 1 to "1" and 2 to "2"; any other type gives null, so callers must handle a null label.
	 */
	public static String typeLabel(int type){
		if(type == 1){
			return "1";
		}
		if(type == 2){
			return "2";
		}
		return null;
	}
	
	/**
	 * Starts localType and localOrder at 1 and clears the flags; CREATOR relies on these defaults
	 * for the fields it does not read from the Parcel.
	 */
	public Post() {
		this.localType = 1;
		localOrder = 1;
		hasPic = false;
		isTop = false;
		isHot = false;
		itemPosition = 0;
		itemOffset = 0;
		isNew = false;
		isLocked = false;
		likeNum = 0;
		selected = false;		
	}
	
	/**
	 * Reads columns by index, so the query must select them in the order toContentValues puts
	 * them, post_id at 0 through forum_pic at 23. Integer columns become booleans when greater
	 * than 0. A user or privileges column holding malformed JSON is logged and leaves that field
	 * null instead of failing the whole row.
	 */
	public Post(Cursor cursor){
		localType = 1;
		localOrder = 1;
		hasPic = false;
		isTop = false;
		isHot = false;
		itemPosition = 0;
		itemOffset = 0;
		isNew = false;
		isLocked = false;
		likeNum = 0;
		selected = false;
		postId = cursor.getLong(0);
		forumId = cursor.getInt(1);
		forumName = cursor.getString(2);
		try{
			String userJson = cursor.getString(3);
			if(!TextUtils.isEmpty(userJson)){
				user = new User(new JSONObject(userJson));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		title = cursor.getString(4);
		content = cursor.getString(5);
		isElite = cursor.getInt(6) > 0;
		isTop = cursor.getInt(7) > 0;
		isHot = cursor.getInt(8) > 0;
		pics = Image.parseArray(cursor.getString(9));
		hasPic = cursor.getInt(10) > 0;
		floorNum = cursor.getInt(11);
		commentNum = cursor.getInt(12);
		localType = cursor.getInt(13);
		lastCommentTime = cursor.getInt(14);
		addTime = cursor.getInt(15);
		localOrder = cursor.getInt(16);
		itemPosition = cursor.getInt(17);
		itemOffset = cursor.getInt(18);
		isNew = cursor.getInt(19) > 0;
		try{
			String pJson = cursor.getString(20);
			if(!TextUtils.isEmpty(pJson)){
				privileges = new Privilege(new JSONObject(pJson));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		isLocked = cursor.getInt(21) > 0;
		likeNum = cursor.getInt(22);
		forumPic = cursor.getString(23);
	}
	
	/**
	 * Builds a post from a server object, taking localType and localOrder from the caller because
	 * the JSON is not read for them. Missing numeric keys give 0, missing string keys give an
	 * empty string, and each flag is true for any nonzero int.
	 */
	public Post(JSONObject jsonObject, int localType, int localOrder){
		this.localType = 1;
		this.localOrder = 1;
		hasPic = false;
		isTop = false;
		isHot = false;
		itemPosition = 0;
		itemOffset = 0;
		isNew = false;
		isLocked = false;
		likeNum = 0;
		selected = false;
		// These overwrite the defaults of 1 set just above.
		this.localType = localType;
		this.localOrder = localOrder;
		postId = jsonObject.optLong("post_id");
		forumId = jsonObject.optInt("forum_id");
		forumName = jsonObject.optString("forum_name");
		// user stays null when the key is absent or its value is not an object, for example JSON
		// null.
		if(jsonObject.has("user")){
			JSONObject jo = jsonObject.optJSONObject("user");
			if(jo != null){
				user = new User(jo);
			}
		}
		title = jsonObject.optString("title");
		content = jsonObject.optString("content");
		isElite = jsonObject.optInt("is_elite") != 0;
		isTop = jsonObject.optInt("is_top") != 0;
		isHot = jsonObject.optInt("is_hot") != 0;
		isNew = jsonObject.optInt("is_new") != 0;
		// Without a pics key, pics stays null; hasPic below is read on its own and is not derived
		// from pics.
		if(jsonObject.has("pics")){
			pics = Image.parseArray(jsonObject.optString("pics"));
		}
		hasPic = jsonObject.optInt("has_pic") != 0;
		floorNum = jsonObject.optInt("floor_num");
		commentNum = jsonObject.optInt("comment_num");
		lastCommentTime = jsonObject.optInt("last_comment_time");
		addTime = jsonObject.optInt("add_time");
		eliteAddTime = jsonObject.optInt("elite_add_time");
		JSONObject pJson = jsonObject.optJSONObject("privileges");
		if(pJson != null){
			privileges = new Privilege(pJson);
		}
		isLocked = jsonObject.optInt("is_locked") != 0;
		likeNum = jsonObject.optInt("like_num");
		forumPic = jsonObject.optString("forum_pic");
	}
	
	/**
	 * Returns null whenever toJson fails.
	 */
	public String toJsonString(){
		JSONObject jsonObject = toJson();
		if(jsonObject != null){
			return jsonObject.toString();
		}
		return null;
	}
	
	/**
	 * Uses the server key names, with booleans written as 1 or 0. Any exception, including the one
	 * a null user raises at user.toJson(), is caught and the method returns null rather than a
	 * partial object.
	 */
	public JSONObject toJson(){
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			jsonObject.put("post_id", postId);
			jsonObject.put("forum_id", forumId);
			jsonObject.put("forum_name", forumName);
			jsonObject.put("user", user.toJson());
			jsonObject.put("title", title);
			jsonObject.put("content", content);
			jsonObject.put("is_elite", isElite ? 1 : 0);
			jsonObject.put("is_top", isTop ? 1 : 0);
			jsonObject.put("is_hot", isHot ? 1 : 0);
			jsonObject.put("is_new", isNew ? 1 : 0);
			jsonObject.put("pics", Image.arrayToJson(pics));
			jsonObject.put("has_pic", hasPic ? 1 : 0);
			jsonObject.put("floor_num", floorNum);
			jsonObject.put("comment_num", commentNum);
			jsonObject.put("last_comment_time", lastCommentTime);
			jsonObject.put("add_time", addTime);
			jsonObject.put("elite_add_time", eliteAddTime);
			jsonObject.put("like_num", likeNum);
			jsonObject.put("forum_pic", forumPic);
		}catch(Exception e){
			jsonObject = null;
		}
		return jsonObject;
	}
	
	/**
	 * Shorthand that includes the picture badge.
	 */
	public CharSequence getTitle(Context context, boolean withIcon, boolean refresh){
		return getTitle(context, withIcon, refresh, true);
	}
	
	/**
	 * Returns the cached titleText unless refresh is true or nothing is cached yet, so withIcon
	 * and withPic only take effect on a rebuild. Each badge is a short placeholder word covered by
	 * an image span and followed by a space, and startIndex tracks where the next one begins: with
	 * hasPic and isElite the text is "pic elite " plus the title, with spans over [0,3) and [4,9)
	 * and the title starting at 10.
	 */
	public CharSequence getTitle(Context context, boolean withIcon, boolean refresh, boolean withPic){
		if(refresh || titleText == null){
			SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
			int startIndex = 0;
			// A top post shown with icons gets only the top badge; otherwise the picture, elite,
			// new and hot badges are added in that order, each only when its flag is set.
			if(withIcon && isTop){
				BaselineImageSpan span = new BaselineImageSpan(context, CircleIcons.getTopBadge(context));
				titleBuilder.append("top");
				titleBuilder.setSpan(span, startIndex, startIndex + "top".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleBuilder.append(" ");
				startIndex += "top".length() + 1;
			}else{
				if(hasPic && withPic){
					BaselineImageSpan span = new BaselineImageSpan(context,
							BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_post_pic));
					titleBuilder.append("pic");
					titleBuilder.setSpan(span, startIndex, startIndex + "pic".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					titleBuilder.append(" ");
					startIndex += "pic".length() + 1;
				}
				if(isElite){
					BaselineImageSpan span = new BaselineImageSpan(context, CircleIcons.getEliteBadge(context));
					titleBuilder.append("elite");
					titleBuilder.setSpan(span, startIndex, startIndex + "elite".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					titleBuilder.append(" ");
					startIndex += "elite".length() + 1;
				}
				if(isNew){
					BaselineImageSpan span = new BaselineImageSpan(context, CircleIcons.getNewBadge(context));
					titleBuilder.append("new");
					titleBuilder.setSpan(span, startIndex, startIndex + "new".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					titleBuilder.append(" ");
					startIndex += "new".length() + 1;
				}
				if(isHot){
					BaselineImageSpan span = new BaselineImageSpan(context, CircleIcons.getHotBadge(context));
					titleBuilder.append("hot");
					titleBuilder.setSpan(span, startIndex, startIndex + "top".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					titleBuilder.append(" ");
					startIndex += "hot".length() + 1;
				}
			}
			// A null title becomes empty so the badges still render.
			titleBuilder.append(title != null ? title : "");
			// Emotion replacement runs first on the whole builder, then emoticon replacement on
			// its output, and the result replaces the cache.
			titleText = EmotionText.getInstance(context).replaceEmotions(context, titleBuilder, EmotionText.getTextSize(context));
			titleText = EmoticonManager.getInstance(context).replaceEmoticons(context, null, titleText, null);
		}
		return titleText;
	}
	
	/**
	 * Reuses the cached title whenever one exists, since refresh is passed as false.
	 */
	public CharSequence getTitleFlags(Context context, boolean hasTopIcon){
		return getTitle(context, hasTopIcon, false);
	}
	
	/**
	 * Built once from content and then reused; a later change to content shows only after
	 * summaryText is set back to null.
	 */
	public CharSequence getSummary(Context context) {
		if (summaryText == null) {
			summaryText = EmotionText.getInstance(context).replaceEmotions(
					context, (CharSequence) content, EmotionText.getRightTextSize(context));
			summaryText = EmoticonManager.getInstance(context)
					.replaceEmoticons(context, null, summaryText, null);
		}
		return summaryText;
	}
	
	/**
	 * Keys are put in the same order as the column indices the Cursor constructor reads. A null
	 * user or privileges and an empty content are left out, so an update keeps whatever those
	 * columns already hold.
	 */
	public ContentValues toContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put("post_id", postId);
		contentValues.put("forum_id", forumId);
		contentValues.put("forum_name", forumName);
		if(user != null){
			contentValues.put("user", user.toJsonString());
		}
		contentValues.put("title", title);
		if(!TextUtils.isEmpty(content)){
			contentValues.put("content", content);
		}
		contentValues.put("is_elite", isElite ? 1 : 0);
		contentValues.put("is_top", isTop ? 1 : 0);
		contentValues.put("is_hot", isHot ? 1 : 0);
		contentValues.put("pics", Image.arrayToJson(pics));
		contentValues.put("has_pic", hasPic ? 1 : 0);
		contentValues.put("floor_num", floorNum);
		contentValues.put("comment_num", commentNum);
		contentValues.put("local_type", localType);
		contentValues.put("last_comment_time", lastCommentTime);
		contentValues.put("add_time", addTime);
		contentValues.put("local_order", localOrder);
		contentValues.put("item_position", itemPosition);
		contentValues.put("item_offset", itemOffset);
		contentValues.put("is_new", isNew ? 1 : 0);
		if(privileges != null){
			contentValues.put("privileges", privileges.toJson().toString());
		}
		contentValues.put("is_locked", isLocked ? 1 : 0);
		contentValues.put("like_num", likeNum);
		contentValues.put("forum_pic", forumPic);
		return contentValues;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match createFromParcel exactly; eliteAddTime, selected and the display
	 * caches are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(postId);
		dest.writeInt(forumId);
		dest.writeString(forumName);
		// writeParcelable and writeParcelableArray accept null, and the matching reads return
		// null.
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
		dest.writeInt(isNew ? 1 : 0);
		dest.writeParcelable(privileges, 0);
		dest.writeInt(isLocked ? 1 : 0);
		dest.writeInt(likeNum);
		dest.writeString(forumPic);
	}
	
	public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {

		@Override
		public Post createFromParcel(Parcel source) {
			Post c = new Post();
			c.postId = source.readLong();
			c.forumId = source.readInt();
			c.forumName = source.readString();			
			c.user = source.readParcelable(User.class.getClassLoader());
			c.title = source.readString();
			c.content = source.readString();
			c.isElite = source.readInt() > 0;
			c.isTop = source.readInt() > 0;
			c.isHot = source.readInt() > 0;
			Parcelable[] picsArray = source.readParcelableArray(Image.class.getClassLoader());
			// readParcelableArray returns an array whose runtime type is Parcelable[], which
			// cannot be cast to Image[], so the elements are copied into a new Image[].
			c.pics = picsArray == null ? null : Arrays.copyOf(picsArray, picsArray.length, Image[].class);
			c.hasPic = source.readInt() > 0;
			c.floorNum = source.readInt();
			c.commentNum = source.readInt();
			c.localType = source.readInt();
			c.lastCommentTime = source.readInt();
			c.addTime = source.readInt();
			c.localOrder = source.readInt();
			c.itemPosition = source.readInt();
			c.itemOffset = source.readInt();
			c.isNew = source.readInt() > 0;
			c.privileges = source.readParcelable(Privilege.class.getClassLoader());
			c.isLocked = source.readInt() > 0;
			c.likeNum = source.readInt();
			c.forumPic = source.readString();
			return c;
		}

		@Override
		public Post[] newArray(int size) {
			return new Post[size];
		}
	};
	
	/**
	 * Starts from Object.clone, which shares every field, then gives user and privileges their own
	 * deep copies. The pics array is new but its Image elements are shared, and an empty array
	 * becomes null. Strings and the cached CharSequences stay shared. Because Post implements
	 * Cloneable, the CloneNotSupportedException branch is not reached and the result is not null.
	 */
	public Post deepCopy(){
		Post c = null;
		try {
			c = (Post) super.clone();
			if(user != null){
				c.user = user.deepCopy();
			}else{
				c.user = null;
			}
			if(pics != null && pics.length > 0){
				c.pics = new Image[pics.length];
				System.arraycopy(pics, 0, c.pics, 0, pics.length);
			}else{
				c.pics = null;
			}
			if(privileges != null){
				c.privileges = privileges.deepCopy();
			}else{
				c.privileges = null;
			}
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return c;
	}

	/**
	 * Debug text only; privileges, isNew, isLocked, likeNum and forumPic are not included.
	 */
	@Override
	public String toString() {
		return "Post [postId=" + postId + ", forumId=" + forumId
				+ ", forumName=" + forumName + ", user=" + user + ", title="
				+ title + ", pics=" + Arrays.toString(pics) + ", isElite="
				+ isElite + ", content=" + content + ", hasPic=" + hasPic
				+ ", isTop=" + isTop + ", isHot=" + isHot + ", commentNum="
				+ commentNum + ", floorNum=" + floorNum + ", lastCommentTime="
				+ lastCommentTime + ", addTime=" + addTime + ", localType="
				+ localType + ", localOrder=" + localOrder + ", itemPosition="
				+ itemPosition + ", itemOffset=" + itemOffset + "]";
	}
	
}
