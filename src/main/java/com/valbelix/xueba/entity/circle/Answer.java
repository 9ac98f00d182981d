/*
 * Holds one answer entry that is built from a JSON object, turned back into JSON, and written to
 * an Android Parcel through CREATOR. getText builds a styled display line and caches it in a
 * transient field. The line holds an optional type tag icon, an optional VIP badge, the shortened
 * nickname with a clickable name span, a full-width colon, then the content with links and emotion
 * images. Once built, later calls return the cached text whatever context or listener they pass.
 */
package com.valbelix.xueba.entity.circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TextClickSpan;
import com.valbelix.xueba.util.UserNameSpan;
import com.valbelix.xueba.util.UserNameSpan2;
import com.valbelix.xueba.view.BaselineImageSpan;

import org.json.JSONException;
import org.json.JSONObject;

public class Answer implements Parcelable {
	public long id;
	public long groupId;
	public User user;
	public String content;
	public Image pics[];
	public int type;
	public int addTime;

	public Answer() {
	}

	/**
	 * Missing keys fall back to the optXxx defaults (0 or empty string), while user and pics stay
	 * null when their keys are absent.
	 */
	public Answer(JSONObject json) {
		id = json.optLong("id");
		groupId = json.optLong("group_id");
		JSONObject userJson = json.optJSONObject("user");
		if (userJson != null) {
			user = new User(userJson);
		}
		content = json.optString("content");
		if (json.has("pics")) {
			pics = Image.parseArray(json.optString("pics"));
		}
		type = json.optInt("type");
		addTime = json.optInt("add_time");
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("group_id", groupId);
			// user must be non-null here because toJson is called on it directly.
			json.put("user", user.toJson());
			json.put("content", content);
			json.put("pics", Image.arrayToJson(pics));
			json.put("type", type);
			json.put("add_time", addTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Cache for getText, where null means not built yet; it is not written to the parcel.
	 */
	private transient CharSequence text = null;

	public CharSequence getText(Context context,
			TextClickSpan.SpanClickListener spanClickListener) {
		if (text == null) {
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
			Bitmap icon = null;
			// Type 1 takes the answer tag and type 2 the question tag; any other type gets no
			// icon, so the text starts with the VIP badge or the name.
			if (this.type == 1)
				icon = CircleIcons.getAnswerTag(context);
			else if (this.type == 2) {
				icon = CircleIcons.getQuestionTag(context);
			}
			int iconWidth = 0;
			if (icon != null) {
				// 图标
				iconWidth = 1;
				BaselineImageSpan icon_span = new BaselineImageSpan(context,
						icon);
				// The "问" character is only a placeholder that the image span covers, so it still
				// counts in the offsets; with an icon, iconWidth ends at 2 (placeholder plus
				// space).
				stringBuilder.append("问");
				stringBuilder.setSpan(icon_span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				stringBuilder.append(" ");
				iconWidth++;
			}
			// VIP
			if (user.vip != null) {
				// Adds the 4 characters of "vip " so the span range and the name offset can be
				// derived; with an icon, iconWidth becomes 6 and the span covers 2..5, the word
				// "vip", leaving the space uncovered.
				iconWidth += 4;
				String str = "vip";
				BaselineImageSpan vip_span = new BaselineImageSpan(context,
						CircleIcons.getVipBadge(context));
				stringBuilder.append(str).append(" ");
				stringBuilder
						.setSpan(vip_span, iconWidth - str.length() - 1,
								iconWidth - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// iconWidth now equals the builder length, so the name span starts there; the nickname
			// is shortened by StringUtils.ellipsize with a limit of 8.
			String nickname = StringUtils.ellipsize(user.nickname, 8);
			stringBuilder.append(nickname);
			// VIP users get UserNameSpan2 and everyone else gets UserNameSpan; both cover exactly
			// the shortened nickname.
			if (user.vip != null)
				stringBuilder.setSpan(new UserNameSpan2(context, user, null),
						iconWidth, iconWidth + nickname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			else
				stringBuilder.setSpan(new UserNameSpan(context, user, null),
						iconWidth, iconWidth + nickname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.append("：");
			// 内容
			CharSequence contentText = content;
			// Links are added only when a listener is given; otherwise the raw content string is
			// appended as is.
			if (spanClickListener != null)
				contentText = EmotionText.getInstance(context)
						.linkify(context, content, spanClickListener);
			stringBuilder.append(contentText);
			// Emotion replacement runs over the whole builder, at the right-side text size, and
			// its result is what gets cached.
			text = EmotionText.getInstance(context).replaceEmotions(context,
					stringBuilder, EmotionText.getRightTextSize(context));
		}
		return text;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(groupId);
		// Field order here must match the order the creator reads them back.
		dest.writeParcelable(user, 0);
		dest.writeString(content);
		dest.writeParcelableArray(pics, 0);
		dest.writeInt(type);
		dest.writeInt(addTime);
	}

	public static final Parcelable.Creator CREATOR = new AnswerCreator();
}
