/*
 * Represents a Q&A notification on top of Message2. parseExtra reads the question, group, creator
 * and created content from the data JSON. buildText builds the display text once and caches it: an
 * optional tag image chosen by contentType, followed by the content with emotions replaced.
 */
package com.valbelix.xueba.entity.circle;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.view.BaselineImageSpan;

import org.json.JSONObject;

/**
 * 问答提醒消息对象
 * 
 */
public class MessageQa extends Message2 implements Parcelable {

	public long questionId;
	public String questionContent;
	public long groupId;
	public long groupUid;
	public User creator;
	public long contentId;
	public int contentType;
	public String content;

	private transient CharSequence cachedText;

	/**
	 * There is no explicit super call here, so Java runs Message2's no-argument constructor
	 * implicitly.
	 */
	public MessageQa() {
	}

	public MessageQa(JSONObject json, long addTime) {
		super(json, addTime);
		parseExtra(data);
	}

	public MessageQa(Cursor cursor) {
		super(cursor);
		parseExtra(data);
	}

	/**
	 * Sections missing from the JSON are skipped. Any exception is swallowed, leaving the fields
	 * parsed so far set.
	 */
	private void parseExtra(String data) {
		if (data != null) {
			try {
				JSONObject json = new JSONObject(data);
				JSONObject question = json.optJSONObject("question");
				if (question != null) {
					questionId = question.optLong("id");
					questionContent = question.optString("content");
				}
				JSONObject group = json.optJSONObject("group");
				if (group != null) {
					groupId = group.optLong("id");
					groupUid = group.optLong("uid");
				}
				JSONObject user = json.optJSONObject("create_user");
				if (user != null) {
					creator = new User(user);
				}
				JSONObject content = json.optJSONObject("create_content");
				if (content != null) {
					contentId = content.optLong("id");
					contentType = content.optInt("type");
					this.content = content.optString("content");
				}
			} catch (Exception e) {
			}
		}
	}
	
	public CharSequence buildText(Context context) {
		if (cachedText == null) {
			SpannableStringBuilder textBuilder = new SpannableStringBuilder();
			Bitmap tag = null;
			// contentType 1 takes the answer tag and 2 the question tag. Any other value gets no
			// tag, and the text starts directly with content.
			if (contentType == 1) {
				tag = CircleIcons.getAnswerTag(context);
			} else if (contentType == 2) {
				tag = CircleIcons.getQuestionTag(context);
			}
			if (tag != null) {
				BaselineImageSpan tagSpan = new BaselineImageSpan(context, tag);
				// The single placeholder character at 0 to 1 is drawn by the image span and is
				// followed by a space.
				textBuilder.append("问");
				textBuilder.setSpan(tagSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				textBuilder.append(" ");
			}
			
			// Null content adds nothing, so only the tag, if any, remains.
			textBuilder.append(content != null ? content : "");
			cachedText = EmotionText.getInstance(context).replaceEmotions(context, textBuilder, EmotionText.getTextSize(context));
		}
		return cachedText;
	}

	public static final Parcelable.Creator<MessageQa> CREATOR = new MessageQaCreator();
	
	/**
	 * A constant, so Message2.typeCodes holds it whichever class loads first.
	 */
	public static final String qaTypes = "11,12";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(messageId);
		out.writeInt(type);
		out.writeLong(uid);
		out.writeInt(addTime);
		out.writeLong(questionId);
		out.writeString(questionContent);
		out.writeLong(groupId);
		out.writeLong(groupUid);
		out.writeParcelable(creator, 0);
		out.writeLong(contentId);
		out.writeInt(contentType);
		out.writeString(content);
		out.writeString(data);
	}

}
