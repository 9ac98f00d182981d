/*
 * Holds one reply under a comment, built from server JSON with its parent comment id passed in
 * separately, and written out again as JSON or to a Parcel. getDisplayText renders the nickname,
 * an optional host badge image and the content as one styled line, and caches it after the first
 * call; the badge bitmap is built once and kept in a static field of TextBitmapUtils, shared by
 * all instances.
 */
package com.valbelix.xueba.model.circle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;

import com.valbelix.xueba.R;
import com.valbelix.xueba.model.User;
import com.valbelix.xueba.utils.TextBitmapUtils;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.widget.TagImageSpan;

import org.json.JSONException;
import org.json.JSONObject;

public class SubComment implements Parcelable {
	public long subCommentId;
	public long commentId;
	public String content;
	public User user;
	public int addTime;
	
	/**
	 * Set from "is_host", where any non-zero value means true; when true, getDisplayText adds the
	 * badge image.
	 */
	public boolean isHost;

	@SuppressLint("NewApi")
	private CharSequence displayText;

	public static final Parcelable.Creator CREATOR = new SubCommentCreator();

	public SubComment() {

	}

	/**
	 * comment_id is not read from the JSON; the caller's commentId is used instead.
	 */
	public SubComment(JSONObject comment, long commentId) {
		this.commentId = commentId;
		this.subCommentId = comment.optLong("sub_comment_id");
		JSONObject userObj = comment.optJSONObject("user");
		if (userObj != null) {
			this.user = new User(userObj);
		}
		this.content = comment.optString("content");
		this.addTime = comment.optInt("add_time");
		this.isHost = comment.optInt("is_host") != 0;
	}

	@SuppressLint("NewApi")
	public CharSequence getDisplayText(Context context) {
		if (displayText == null) {
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
			// A missing user gives an empty nickname; the name then goes through truncate with a
			// limit of 8.
			String nickname = TextBitmapUtils.truncate(user != null ? user.nickname : "", 8);
			spannableStringBuilder.append(nickname);
			spannableStringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.item_circle_text)), 0, nickname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableStringBuilder.append(" ");
			// With the nickname "abc", position is 4, the badge span covers 4 to 6, and the colon
			// follows at 6.
			int position = nickname.length() + 1;
			if (isHost) {
				// 楼主标签图片只生成一次并缓存
				if(TextBitmapUtils.hostTagBitmap == null){
					Bitmap tagBitmap = TextBitmapUtils.createTagBitmap(context, context.getString(R.string.circle_post_host), context.getResources().getDimension(R.dimen.txt_tiny_small), context.getResources().getColor(
                            R.color.white), R.drawable.ic_post_host);
					TextBitmapUtils.hostTagBitmap = tagBitmap;
				}
				String hostTag = "\u697c\u4e3b";
				spannableStringBuilder.append(hostTag);
				spannableStringBuilder.setSpan(new TagImageSpan(context, TextBitmapUtils.hostTagBitmap, DynamicDrawableSpan.ALIGN_BASELINE, 3), position, position + hostTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				position += hostTag.length();
			}
			// A full-width colon separates the name and badge from the content.
			spannableStringBuilder.append("：");
			spannableStringBuilder.append(content);
			CharSequence result = EmotionText.getInstance(context).replaceEmotions(context, spannableStringBuilder, EmotionText.getRightTextSize(context));
			this.displayText = result;
		}
		return displayText;
	}

	/**
	 * A JSONException is logged and the partly filled object is returned.
	 */
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("sub_comment_id", subCommentId);
			result.put("user", user.toJson());
			result.put("comment_id", commentId);
			result.put("content", content);
			result.put("add_time", addTime);
			result.put("is_host", isHost ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// commentId is written before subCommentId, and the creator must read them in that order.
		dest.writeLong(commentId);
		dest.writeLong(subCommentId);
		dest.writeParcelable(user, 0);
		dest.writeString(content);
		dest.writeInt(addTime);
		dest.writeInt(isHost ? 1 : 0);
	}

	@Override
	public String toString() {
		return "SubComment [subCommentId=" + subCommentId + ", commentId=" + commentId + ", user=" + user + ", content=" + content + ", addTime=" + addTime
				+ ", isHost=" + isHost + "]";
	}

}
