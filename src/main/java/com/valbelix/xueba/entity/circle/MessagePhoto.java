/*
 * Represents a photo-like notification on top of Message2. parseExtra reads the creator and the
 * photo from the data JSON. buildText builds one styled line and caches it: an optional VIP badge,
 * then the creator's nickname passed through StringUtils.ellipsize with limit 8, then a fixed
 * phrase, then the relative time in colored, smaller text.
 */
package com.valbelix.xueba.entity.circle;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UserNameSpan;
import com.valbelix.xueba.util.UserNameSpan2;
import com.valbelix.xueba.view.BaselineImageSpan;

import org.json.JSONObject;

/**
 * message图片消息的的对象，和数据库一一对应
 * 
 */
public class MessagePhoto extends Message2 implements Parcelable {

	public User creator;
	public long photoId;
	public String picUrl;

	private transient CharSequence cachedText;

	public MessagePhoto() {
		super();
	}

	public MessagePhoto(JSONObject json, long addTime) {
		super(json, addTime);
		parseExtra(data);
	}

	public MessagePhoto(Cursor cursor) {
		super(cursor);
		parseExtra(data);
	}
	
	/**
	 * pos tracks the builder's length so each span covers only what was just appended. For
	 * example, for a VIP creator whose shortened nickname has 3 characters, the badge covers 0 to
	 * 3 and the space sits at 3. The name then covers 4 to 7, the phrase runs 7 to 16, and the
	 * time starts at 16.
	 */
	public CharSequence buildText(Context ctx) {
		if (cachedText == null) {
			int pos = 0;
			SpannableStringBuilder spannable = new SpannableStringBuilder();
			if (creator != null) {
				if (creator.vip != null) {
					BaselineImageSpan vipSpan = new BaselineImageSpan(ctx, CircleIcons.getVipBadge(ctx));
					// The 3-character placeholder text is drawn as the badge image by the span set
					// over it.
					spannable.append("vip");
					spannable.append(" ");
					spannable.setSpan(vipSpan, pos, pos + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					pos += 3 + 1;
					String nickname = StringUtils.ellipsize(creator.nickname, 8);
					if (!TextUtils.isEmpty(nickname)) {
						spannable.append(nickname);
						spannable.setSpan(new UserNameSpan2(ctx, creator, null), pos, pos + nickname.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						pos += nickname.length();
					}
				} else {
					String nickname = StringUtils.ellipsize(creator.nickname, 8);
					if (!TextUtils.isEmpty(nickname)) {
						spannable.append(nickname);
						spannable.setSpan(new UserNameSpan(ctx, creator, null), pos, pos + nickname.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						pos += nickname.length();
					}
				}
			}
			spannable.append(" 喜欢你的照片  ");
			// 9 is the phrase's length: one leading space, six characters and two trailing spaces.
			pos += 9;
			String timeStr = TimeUtil.formatRelativeTime(addTime);
			spannable.append(timeStr);
			// The color span and the size span both cover exactly the time string.
			spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.item_right_txt_color)), pos,
					pos + timeStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(
					new AbsoluteSizeSpan(ctx.getResources().getDimensionPixelOffset(R.dimen.txt_small)),
					pos, pos + timeStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			cachedText = spannable;
		}
		return cachedText;
	}

	/**
	 * The creator is read first. "photo" uses getJSONObject, so if that key is missing the
	 * swallowed exception leaves picUrl and photoId unset.
	 */
	private void parseExtra(String data) {
		if (data != null) {
			try {
				JSONObject json = new JSONObject(data);
				JSONObject create_user = json.optJSONObject("create_user");
				if (create_user != null) {
					creator = new User(create_user);
				}
				JSONObject photo = json.getJSONObject("photo");
				if (photo != null) {
					picUrl = photo.optString("pic_url");
					photoId = photo.optLong("id");
				}
			} catch (Exception e) {
			}
		}
	}

	public static final Parcelable.Creator<MessagePhoto> CREATOR = new MessagePhotoCreator();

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
		out.writeString(data);
		out.writeParcelable(creator, 0);
		out.writeLong(photoId);
		out.writeString(picUrl);
	}

}
