/*
 * Pinned post entry with a title and URL parsed from JSON, plus a display label that buildLabel
 * renders once and then caches.
 */
package com.valbelix.xueba.entity.circle;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.view.BaselineImageSpan;

import org.json.JSONObject;

/**
 * 置顶帖
 */
public class PinnedItem {
	public String title;
	public String url;

	/**
	 * transient keeps it out of Java serialization. Because it is built only once, a later change
	 * to title, or a call with another Context, still returns the first label.
	 */
	private transient CharSequence cachedLabel;

	public PinnedItem() {

	}

	public PinnedItem(JSONObject object) {
		title = object.optString("title");
		url = object.optString("url");
	}

	/**
	 * 生成标识加标题
	 */
	public CharSequence buildLabel(Context context) {
		if (cachedLabel == null) {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			BaselineImageSpan topSpan = new BaselineImageSpan(context,
					CircleIcons.getTopBadge(context));
			// The placeholder text is drawn as the badge image, since the span covers its three
			// characters.
			ssb.append("top");
			ssb.setSpan(topSpan, 0, "top".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(" ");
			ssb.append(title);
			// Emotion replacement runs over the whole builder, badge and title together.
			cachedLabel = EmotionText.getInstance(context).replaceEmotions(
					context, ssb, EmotionText.getTextSize(context));
		}
		return cachedLabel;
	}
}
