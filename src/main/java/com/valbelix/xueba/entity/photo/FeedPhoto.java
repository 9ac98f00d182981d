/*
 * Models a feed photo: the JSON constructor fills it from a response object, writeToParcel writes
 * fields in the order FeedPhotoCreator reads them, and buildDisplayText turns the first tag and
 * the description into styled text. That text is cached in displayText, which is not parcelled, so
 * a copy read from a parcel builds it again on first use.
 */
package com.valbelix.xueba.entity.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.util.TagSpan;
import com.valbelix.xueba.view.BaselineImageSpan;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedPhoto implements Parcelable {

	/**
	 * 照片id
	 */
	public long id;
	
	/**
	 * 图片实体
	 */
	public Image image = null;
	
	/**
	 * 赞的数目
	 */
	public int likeNum;
	
	/**
	 * 上传时间
	 */
	public int addTime;
	
	/**
	 * 发布者
	 */
	public User user = null;
	
	/**
	 * 图片状态
	 */
	public int status;
	
	/**
	 * 照片描述
	 */
	public String description;
	
	/**
	 * 标签
	 */
	public Tag[] tags = null;
	
	/**
	 * 是否赞过
	 */
	public boolean isLike;
	
	public String last;
	
	/**
	 * 显示文本
	 */
	public transient CharSequence displayText;
	
	public FeedPhoto() {
		super();
	}
	
	/**
	 * Nested image, user and tags are built only when present; an empty tags array leaves tags
	 * null rather than empty.
	 */
	public FeedPhoto(JSONObject json) {
		super();
		id = json.optLong("id");
		JSONObject jPic = json.optJSONObject("pic");
		if (jPic != null)
			image = new Image(jPic);
		likeNum = json.optInt("like_num");
		addTime = json.optInt("add_time");
		JSONObject jUser = json.optJSONObject("user");
		if (jUser != null)
			user = new User(jUser);
		status = json.optInt("status");
		description = json.optString("description");
		JSONArray jTags = json.optJSONArray("tags");
		if (jTags != null) {
			int len = jTags.length();
			if (len > 0) {
				tags = new Tag[len];
				for (int i = 0; i < len; i++) {
					JSONObject jTag = jTags.optJSONObject(i);
					// A non-object entry leaves a null slot, which buildDisplayText checks for at
					// index 0.
					if (jTag != null)
						tags[i] = new Tag(jTag);
				}
			}
		}
		// A missing or non-boolean is_like reads as false.
		isLike = json.optBoolean("is_like", false);
		last = json.optString("last");
	}
	
	/**
	 * Returns the cached result when present, so later edits to tags or description do not show in
	 * it.
	 */
	public CharSequence buildDisplayText(Context context) {
		if (null != displayText) {
			return displayText;
		}
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// End of the text appended so far, used as the start and end of each span.
		int imgLastIndex = 0;
		
		// 首个标签：可选的标签图标 + 彩色标签名，整段可点击
		if (tags != null && tags.length > 0 && null != tags[0] && !TextUtils.isEmpty(tags[0].name)) {
			Bitmap bitmap = CircleIcons.getTagBadge(context);
			if (null != bitmap) {
				BaselineImageSpan span = new BaselineImageSpan(context, bitmap);
				ssb.append("tag");
				// Example with a badge and tag name cat: the image span covers the placeholder tag
				// at 0 to 3, the space moves the index to 4, the colour span covers cat plus its
				// space at 4 to 8, and the TagSpan covers 0 to 8; without a badge both spans cover
				// 0 to 4.
				ssb.setSpan(span, imgLastIndex, imgLastIndex += "tag".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(" ");
				imgLastIndex += 1;
			}
			ssb.append(tags[0].name).append(" ");
			ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.item_circle_text)), imgLastIndex, imgLastIndex += tags[0].name.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			TagSpan tagSpan = new TagSpan(context, tags[0]);
			ssb.setSpan(tagSpan, 0, imgLastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// The description follows the tag's trailing space with no span of its own.
		if (!TextUtils.isEmpty(description))
			ssb.append(description);
		displayText = ssb;
		
		return displayText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match FeedPhotoCreator.readFeedPhoto.
		dest.writeLong(id);
		dest.writeParcelable(image, 0);
		dest.writeInt(likeNum);
		dest.writeInt(addTime);
		dest.writeParcelable(user, 0);
		dest.writeInt(status);
		dest.writeString(description);
		dest.writeParcelableArray(tags, 0);
		dest.writeInt(isLike ? 1 : 0);
		dest.writeString(last);
	}
	
	public static final Parcelable.Creator CREATOR = new FeedPhotoCreator();
	
	
}
