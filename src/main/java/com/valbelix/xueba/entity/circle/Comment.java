/*
 * A circle comment, built either from a database Cursor row with columns 0 to 10 in fixed order or
 * from a JSON object. It is written back as ContentValues (with sub-comments and privileges stored
 * as JSON strings) or to a Parcel. getHeaderText assembles the VIP, name, sex, level, host, admin,
 * expert and elite badges into one cached spanned string. getContentText linkifies the content and
 * replaces emotions, and adds emoticon images only when isContentAllowed is true. isContentAllowed
 * stores its first answer in filterState, so the emoticon check runs once per instance.
 */
package com.valbelix.xueba.entity.circle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TextClickSpan;
import com.valbelix.xueba.util.UserNameSpan;
import com.valbelix.xueba.view.BaselineImageSpan;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {
	public long commentId;
	public long postId;
	public User user;
	public String content;
	public Image[] pics;
	public int floor;
	public SubComment[] subComments;
	/**
	 * Read from its own column or key, independent of the length of subComments.
	 */
	public int subCommentNum = 0;
	public int addTime;
	public boolean isHost;
	public Privilege privileges;
	public Comment() {
	}
	
	/**
	 * 0 means not checked yet, 1 means the content contains an emoticon, and 2 means it does not;
	 * the state is not parcelled.
	 */
	private transient int filterState = 0;

	/**
	 * Column indices must match the query's column order: id, post id, user JSON, content, pics,
	 * floor, sub-comments JSON, sub-comment count, time, host flag, privileges JSON.
	 */
	public Comment(Cursor cursor) {
		commentId = cursor.getLong(0);
		postId = cursor.getLong(1);
		// Malformed user JSON is swallowed, leaving user null, which the header code checks for.
		try {
			String userStr = cursor.getString(2);
			if (!TextUtils.isEmpty(userStr)) {
				JSONObject userJson = new JSONObject(userStr);
				user = new User(userJson);
			}
		} catch (Exception e) {
		}
		content = cursor.getString(3);
		String picStr = cursor.getString(4);
		pics = Image.parseArray(picStr);
		floor = cursor.getInt(5);
		String subCommentStr = cursor.getString(6);
		// commentId is already set above, which matters because every parsed SubComment receives
		// it.
		parseSubComments(subCommentStr);
		subCommentNum = cursor.getInt(7);
		addTime = cursor.getInt(8);
		isHost = cursor.getInt(9) != 0;
		
		try {
			String priviStr = cursor.getString(10);
			if (!TextUtils.isEmpty(priviStr)) {
				privileges = new Privilege(new JSONObject(priviStr));
			}
		} catch (Exception e) {
		}
	}

	public Comment(JSONObject json) {
		this.commentId = json.optLong("comment_id");
		this.postId = json.optLong("post_id");
		JSONObject userJson = json.optJSONObject("user");
		if (userJson != null) {
			this.user = new User(userJson);
		}
		this.content = json.optString("content");
		if (json.has("pics")) {
			this.pics = Image.parseArray(json.optString("pics"));
		}
		this.floor = json.optInt("floor");

		this.subCommentNum = json.optInt("sub_comment_num");

		// An empty array leaves subComments null, and elements that are not objects leave null
		// slots in the array.
		JSONArray subCommentJsons = json.optJSONArray("sub_comments");
		if (subCommentJsons != null) {
			int length = subCommentJsons.length();
			if (length > 0) {
				subComments = new SubComment[length];
				for (int i = 0; i < length; i++) {
					JSONObject obj = subCommentJsons.optJSONObject(i);
					if (obj != null) {
						SubComment subComment = new SubComment(obj, commentId);
						this.subComments[i] = subComment;
					}
				}
			}
		}

		this.addTime = json.optInt("add_time");
		// Any nonzero is_host value counts as true.
		this.isHost = json.optInt("is_host") != 0;
		
		JSONObject priviJson = json.optJSONObject("privileges");
		if (priviJson != null) {
			this.privileges = new Privilege(priviJson);
		}
	}
	
	/**
	 * Returns true when EmoticonManager finds an emoticon in content; the first answer is cached,
	 * so later edits to content do not change it.
	 */
	public boolean isContentAllowed(Context context) {
		boolean result = true;
		if (filterState == 1) {
			return true;
		} else if (filterState == 2) {
			return false;
		} else {
			result = EmoticonManager.getInstance(context).containsEmoticon(context, content);
			if (result)
				filterState = 1;
			else
				filterState = 2;
		}
		return result;
	}

	private transient CharSequence contentText = null;
	private transient CharSequence headerText = null;

	/**
	 * Text built for content without emoticons is reused, while content with emoticons is rebuilt
	 * on every call, passing textView and callback through to the emoticon image replacement.
	 */
	public CharSequence getContentText(Context context, TextView textView,
			TextClickSpan.SpanClickListener spanClickListener,
			EmoticonManager.ImageLoadCallback callback) {
		if (contentText == null || isContentAllowed(context)) {
			contentText = EmotionText.getInstance(context).linkify(context, content,
					spanClickListener);
			contentText = EmotionText.getInstance(context).replaceEmotions(context,
					contentText, EmotionText.getTextSize(context));
			if (isContentAllowed(context))
				contentText = EmoticonManager.getInstance(context)
					.replaceEmoticons(context, textView, contentText, callback);
		}
		return contentText;
	}

	/**
	 * Each badge is appended as a space plus a placeholder word with an image span over the word,
	 * and length tracks the characters appended so far. For example, a VIP user "Tom" with a sex
	 * icon gives " vip" with the span at 1..4 and length 4, then " Tom" with the span at 5..8 and
	 * length 8, then " sex" with the span at 9..12.
	 */
	public CharSequence getHeaderText(Context context) {
		if (headerText == null) {
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
			int length = 0;
			if (this.user != null && this.user.vip != null) {
				Bitmap vip = CircleIcons.getVipBadge(context);
				if (vip != null) {
					stringBuilder.append(" ");
					BaselineImageSpan headerSpanVipIcon = new BaselineImageSpan(
							context, vip);
					String text = "vip";
					stringBuilder.append(text);
					stringBuilder.setSpan(headerSpanVipIcon, length + 1,
							length + 1 + text.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					length += text.length() + 1;
				}
			}
			// With no user the nickname is null, and an empty nickname skips both the name and its
			// span.
			String nickname = this.user == null ? null : StringUtils.ellipsize(this.user.nickname, 8);
			if (!TextUtils.isEmpty(nickname)) {
				stringBuilder.append(" ").append(nickname);
				UserNameSpan userNameSpan;
				// VIP names get the item_circle_vip_name colour; others use UserNameSpan's own
				// default.
				if (this.user.vip != null)
					userNameSpan = new UserNameSpan(
							context,
							user,
							context.getResources().getColor(
									R.color.item_circle_vip_name), null);
				else
					userNameSpan = new UserNameSpan(context, user, null);
				stringBuilder.setSpan(userNameSpan, length + 1, length + 1
						+ nickname.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				length += nickname.length() + 1;
			}
			if (user != null) {
				Bitmap sex = CircleIcons.getSexIcon(context, user.sex);
				if (sex != null) {
					stringBuilder.append(" ");
					BaselineImageSpan headerSpanSexIcon = new BaselineImageSpan(
							context, sex);
					String text = "sex";
					stringBuilder.append(text);
					stringBuilder.setSpan(headerSpanSexIcon, length + 1,
							length + 1 + text.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					length += text.length() + 1;
				}

				if (user.exp != null) {
					Bitmap exp_bitmap = CircleIcons.getLevelBadge(context,
							user.exp.level);
					if (exp_bitmap != null) {
						stringBuilder.append(" ");
						BaselineImageSpan headerSpanExp = new BaselineImageSpan(
								context, exp_bitmap);
						String text = "level";
						stringBuilder.append(text);
						stringBuilder.setSpan(headerSpanExp, length + 1, length
								+ 1 + text.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						length += text.length() + 1;
					}
				}
			}
			// The host badge depends only on isHost, so it is added even when user is null.
			if (this.isHost) {
				stringBuilder.append(" ");
				BaselineImageSpan headerSpanAutor = new BaselineImageSpan(
						context, CircleIcons.getHostBadge(context));
				String text = "host";
				stringBuilder.append(text);
				stringBuilder.setSpan(headerSpanAutor, length + 1, length + 1
						+ text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				length += text.length() + 1;
			}
			// Admins get the quan badge first, and then any user gets an expert-level icon when
			// getLevelIcon returns one for expertLevel.
			if (user != null) {
				if (this.user.admin) {
					Bitmap quan = CircleIcons.getQuanBadge(context);
					if (quan != null) {
						stringBuilder.append(" ");
						BaselineImageSpan headerSpanLevelIcon = new BaselineImageSpan(
								context, quan);
						String text = "quan";
						stringBuilder.append(text);
						stringBuilder.setSpan(headerSpanLevelIcon,
								length + 1, length + 1 + text.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						length += text.length() + 1;
					}
				}
				Bitmap level_bitmap = CircleIcons.getLevelIcon(context,
						user.expertLevel);
				if (level_bitmap != null) {
					stringBuilder.append(" ");
					BaselineImageSpan headerSpanLevelIcon = new BaselineImageSpan(
							context, level_bitmap);
					String text = "el";
					stringBuilder.append(text);
					stringBuilder.setSpan(headerSpanLevelIcon, length + 1,
							length + 1 + text.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					length += text.length() + 1;
				}
			}
			if (user != null && user.elite) {
				Bitmap elite_bitmap = CircleIcons.getEliteIcon(context);
				stringBuilder.append(" ");
				BaselineImageSpan headerSpanLevelIcon = new BaselineImageSpan(
						context, elite_bitmap);
				String text = "elite_user";
				stringBuilder.append(text);
				stringBuilder.setSpan(headerSpanLevelIcon, length + 1, length
						+ 1 + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				length += text.length() + 1;
			}
			// Cached from here on, so later calls ignore the context they are given.
			headerText = stringBuilder;
		}
		return headerText;
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("comment_id", this.commentId);
		cv.put("post_id", this.postId);
		// A null user is stored as SQL null rather than as a JSON string.
		cv.put("user", user == null ? null : user.toJsonString());
		cv.put("content", this.content);
		cv.put("pic", Image.arrayToJson(this.pics));
		cv.put("floor", this.floor);
		cv.put("sub_comments", subCommentsJson());
		cv.put("sub_comment_num", this.subCommentNum);
		cv.put("add_time", this.addTime);
		cv.put("is_host", this.isHost ? 1 : 0);
		cv.put("privileges", privileges == null ? null : privileges.toJson().toString());
		return cv;
	}

	/**
	 * Null or empty subComments give the string "[]", which parseSubComments reads back as an
	 * empty array, leaving the field null.
	 */
	private String subCommentsJson() {
		JSONArray array = new JSONArray();
		if (subComments != null && subComments.length > 0) {
			for (SubComment subComment : subComments) {
				array.put(subComment.toJson());
			}
		}
		return array.toString();
	}

	/**
	 * JSON parse errors are swallowed, so bad text leaves subComments null.
	 */
	private void parseSubComments(String jsonStr) {
		try {
			JSONArray array = new JSONArray(jsonStr);
			if (array != null && array.length() > 0) {
				int length = array.length();
				subComments = new SubComment[length];
				for (int i = 0; i < length; i++) {
					JSONObject obj = array.optJSONObject(i);
					if (obj != null) {
						SubComment subComment = new SubComment(obj, commentId);
						this.subComments[i] = subComment;
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// content is written before user here, and the creator must read the fields back in
		// exactly this order.
		dest.writeLong(commentId);
		dest.writeLong(postId);
		dest.writeString(content);
		dest.writeParcelable(user, 0);
		dest.writeParcelableArray(pics, 0);
		dest.writeInt(floor);
		dest.writeParcelableArray(subComments, 0);
		dest.writeInt(subCommentNum);
		dest.writeInt(addTime);
		dest.writeInt(isHost ? 1 : 0);
		dest.writeParcelable(privileges, 0);
	}

	public static final Parcelable.Creator CREATOR = new CommentCreator();

	@Override
	public String toString() {
		return "Comment [commentId=" + commentId + ", postId=" + postId
				+ ", content=" + content + ", user=" + user + ", pics="
				+ Arrays.toString(pics) + ", floor=" + floor + ", subComments="
				+ Arrays.toString(subComments) + ", subCommentNum="
				+ subCommentNum + ", addTime=" + addTime + ", isHost="
				+ isHost + "]";
	}

}
