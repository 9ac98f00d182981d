/*
 * Reply under a comment, loaded from JSON with its parent comment id passed in, and exported again
 * as JSON or a Parcel. buildText assembles a display line once and caches it: optional vip badge,
 * clickable nickname, optional host badge, a full-width colon, linked or mention-highlighted
 * content and an optional small colored relative time, then emotion replacement over the whole
 * line. writeToParcel puts commentId before subCommentId, so the creator has to read them in that
 * order.
 */
package com.valbelix.xueba.entity.circle;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TextClickSpan;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UserNameSpan;
import com.valbelix.xueba.util.UserNameSpan2;
import com.valbelix.xueba.view.BaselineImageSpan;

import org.json.JSONException;
import org.json.JSONObject;

public class SubComment implements Parcelable {
	public long subCommentId;
	public long commentId;
	public User user;
	public String content;
	public int addTime;
	public boolean isHost;
	public Privilege privileges;

	/**
	 * Built on the first buildText call and reused; later calls ignore their listener and showTime
	 * arguments and keep the first result. It is left out of the parcel and the JSON.
	 */
	private transient CharSequence cachedText;

	public SubComment() {

	}

	/**
	 * user and privileges stay null when their JSON objects are absent; is_host maps any non-zero
	 * value to true.
	 */
	public SubComment(JSONObject object, long commentId) {
		this.commentId = commentId;
		subCommentId = object.optLong("sub_comment_id");
		JSONObject jsonObject = object.optJSONObject("user");
		if (jsonObject != null) {
			user = new User(jsonObject);
		}
		content = object.optString("content");
		addTime = object.optInt("add_time");
		isHost = object.optInt("is_host") != 0 ? true : false;
		jsonObject = object.optJSONObject("privileges");
		if (jsonObject != null) {
			privileges = new Privilege(jsonObject);
		}
	}

	/**
	 * 构建评论内容（结果会被缓存）
	 */
	public CharSequence buildText(Context context, View.OnClickListener clickListener,
			TextClickSpan.SpanClickListener spanClickListener, boolean showTime) {
		if (cachedText == null) {
			// start is the character offset where the next span begins, and must advance by
			// exactly what each append adds.
			int start = 0;
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// The nickname goes through StringUtils.ellipsize with a limit of 8.
			String name = StringUtils.ellipsize(user == null ? null : user.nickname, 8);
			// 小v
			if (user != null && user.vip != null) {
				BaselineImageSpan vipSpan = new BaselineImageSpan(context, CircleIcons.getVipBadge(context));
				// The word plus a space is appended, the badge covers the three letters, and start
				// moves by 4. Example: with a vip badge and nickname Tom, the name span then
				// covers offsets 4 to 7.
				ssb.append("vip");
				ssb.append(" ");
				ssb.setSpan(vipSpan, start, start + "vip".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start += "vip".length() + 1;
			}
			if (!TextUtils.isEmpty(name)) {
				ssb.append(name);
				if (user.vip == null) {
					ssb.setSpan(new UserNameSpan(context, user, clickListener), start, start + name.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					ssb.setSpan(new UserNameSpan2(context, user, clickListener), start, start + name.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			// The space and the advance happen even when the name is empty, which keeps start in
			// step with the text; in the example start becomes 8.
			ssb.append(" ");
			start += name.length() + 1;
			// Example continued: the host badge spans 8 to 12 and start becomes 12; no space
			// follows, the colon comes next at offset 12.
			if (isHost) {
				BaselineImageSpan hostSpan = new BaselineImageSpan(context,
						CircleIcons.getHostBadge(context));
				ssb.append("host");
				ssb.setSpan(hostSpan, start, start + "host".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start += "host".length();
			}
			ssb.append("：");
			CharSequence string;
			// With a span click listener the content is linkified; without one only mentions are
			// highlighted.
			if (spanClickListener != null) {
				string = EmotionText.getInstance(context).linkify(context, content, spanClickListener, true);
			} else {
				string = EmotionText.getInstance(context).highlightMentions(context, content);
			}
			ssb.append(string);

			if (showTime) {
				// Adding the content length plus 1 covers the colon, not counted earlier, and 2
				// more covers the two spaces, so start lands on the first time character. Example:
				// from 12 with 5 content characters, start becomes 18, then 20 where the time
				// begins.
				start += string.length() + 1;
				ssb.append("  ");
				start += 2;
				String time = TimeUtil.formatRelativeTime(addTime);
				ssb.append(time);
				// The time gets both the right-text color and the txt_small size over the same
				// range.
				ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.item_right_txt_color)),
						start, start + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(
						new AbsoluteSizeSpan(context.getResources().getDimensionPixelOffset(R.dimen.txt_small)),
						start, start + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Emotion replacement runs last, over the finished line, after every span is set.
			cachedText = EmotionText.getInstance(context).replaceEmotions(context, ssb,
					EmotionText.getRightTextSize(context));
		}
		return cachedText;
	}

	/**
	 * A null user or privileges leaves that key out, since putting null removes the mapping; a
	 * JSONException is printed and the partly filled object is still returned.
	 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("sub_comment_id", subCommentId);
			object.put("user", user == null ? null : user.toJson());
			object.put("comment_id", commentId);
			object.put("content", content);
			object.put("add_time", addTime);
			object.put("is_host", isHost ? 1 : 0);
			object.put("privileges", privileges == null ? null : privileges.toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static final Parcelable.Creator<SubComment> CREATOR = new SubCommentCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order is commentId, subCommentId, user, content, addTime, host flag as int, privileges; the
	 * creator must read in exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(commentId);
		dest.writeLong(subCommentId);
		dest.writeParcelable(user, 0);
		dest.writeString(content);
		dest.writeInt(addTime);
		dest.writeInt(isHost ? 1 : 0);
		dest.writeParcelable(privileges, 0);
	}

	@Override
	public String toString() {
		return "SubComment [subCommentId=" + subCommentId + ", commentId=" + commentId + ", user=" + user
				+ ", content=" + content + ", addTime=" + addTime + ", isHost=" + isHost + "]";
	}
}
