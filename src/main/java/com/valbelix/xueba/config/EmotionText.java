/*
 * Turns plain text into styled text for display: emoticon tokens in square brackets become image
 * spans, URLs become clickable spans drawn as a link icon, and @mentions are coloured. A lazily
 * created singleton loads the token-to-drawable table from an asset once, and reloads it when the
 * table is found empty. Emoticon bitmaps are decoded by drawable name through reflection and
 * cached in BitmapCache. The emoticons are also paged into groups of 20, and two scaled text sizes
 * are cached in static fields.
 */
package com.valbelix.xueba.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.KeyValuePair;
import com.valbelix.xueba.util.TextClickSpan;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionText {
	private static EmotionText instance;
	/**
	 * Tokens are one to four ASCII letters, digits or CJK ideographs between brackets, such as
	 * "[abc]".
	 */
	public static final Pattern emotionPattern = Pattern.compile("\\[[a-zA-Z0-9\\u4e00-\\u9fa5]{1,4}\\]");
	public static final Pattern linkPattern = Pattern.compile("((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|" +
		"(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)");
	/**
	 * A mention needs trailing whitespace, so a name at the very end of the text is not matched.
	 */
	public static final Pattern mentionPattern = Pattern.compile("@\\S{1,20}\\s");
	private static int rightTextSize = 0;
	private static int textSize = 0;
	
	private HashMap emotionMap = null;
	private List emotionGroups = null;
	
	private EmotionText(Context context) {
		loadEmotions(context);
	}
	
	public static EmotionText getInstance(Context context) {
		if (instance == null) {
			synchronized (EmotionText.class) {
				if (instance == null) {
					instance = new EmotionText(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * 导入表情
	 */
	private void loadEmotions(Context context) {
		emotionMap = new HashMap();
		emotionGroups = new ArrayList();
		InputStream in = null;
		try {
			in = context.getAssets().open("text/emotion");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
			String line = null;
			int index = 0;
			// Emoticons are paged 20 at a time, with room for one extra "back" entry per page.
			int pageCount = 20;
			int backpos = pageCount + 1;
			List pageEmotions = null;
			while ((line = reader.readLine()) != null) {
				String[] emotion = line.split(",");
				emotionMap.put(emotion[1], emotion[0]);
				KeyValuePair pair = new KeyValuePair(emotion[1], emotion[0]);
				if (index == 0) {
					pageEmotions = new ArrayList(backpos);
					emotionGroups.add(pageEmotions);
				}
				pageEmotions.add(pair);
				index++;
				index %= pageCount;
				// Only full pages get the back entry: 45 lines give pages of 20 plus back, 20 plus
				// back, and 5.
				if (index == 0) {
					pageEmotions.add(new KeyValuePair("back", "d_emotion_back"));
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			ToastHelper.closeQuietly(in);
		}
	}
	public HashMap getEmotionMap(Context context) {
		// Reloading replaces both the map and the group list with new collections.
		if (emotionMap == null || emotionMap.size() == 0) {
			loadEmotions(context);
		}
		return emotionMap;
	}
	public List getEmotionGroups(Context context) {
		if (emotionGroups == null || emotionGroups.size() == 0) {
			loadEmotions(context);
		}
		return emotionGroups;
	}
	
	/**
	 * 将表情字符串替换成表情图片
	 */
	public CharSequence replaceEmotions(Context context, CharSequence text, int size) {
		if (text == null || text.length() == 0) {
			return text;
		}
		HashMap emotionMaps = getEmotionMap(context);
		if (emotionMaps == null || emotionMaps.size() == 0) {
			return text;
		}
		Matcher matcher = emotionPattern.matcher(text);
		SpannableString spannableString = null;
		// The SpannableString is created only when the first image span is made. Tokens missing
		// from the table, or whose bitmap fails to load, stay as text, and if none match the
		// original text is returned unchanged.
		while (matcher.find()) {
			String emotion = matcher.group();
			if (emotionMaps.containsKey(emotion)) {
				ImageSpan imageSpan = createEmotionSpan(context, 
						(String) emotionMaps.get(emotion), 
						size);
				if (imageSpan != null) {
					if (spannableString == null) {
						spannableString = new SpannableString(text);
					}
					spannableString.setSpan(imageSpan, 
							matcher .start(),
							matcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		if (spannableString != null) {
			text = spannableString;
		}
		return text;
	}

	/**
	 * 把网页链接变成url Span
	 */
	public CharSequence linkify(Context context, CharSequence text, TextClickSpan.SpanClickListener onSpanClickListener) {
		return linkify(context, text, onSpanClickListener, false);
	}
	
	public CharSequence linkify(Context context, CharSequence text, TextClickSpan.SpanClickListener onSpanClickListener, boolean small) {
		if (text == null || text.length() == 0 || onSpanClickListener == null) {
			return text;
		}
		Matcher matcher = linkPattern.matcher(text);
		SpannableString spannableString = null;
		while (matcher.find()) {
			String url = matcher.group();
			TextClickSpan clickSpan = new TextClickSpan(1, url, onSpanClickListener);
			if (spannableString == null) {
				spannableString = new SpannableString(text);
			}
			spannableString.setSpan(clickSpan, 
					matcher .start(),
					matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The icon image span covers the same range as the click span, so the URL text is
			// shown as the link icon while the click span still carries the URL.
			spannableString.setSpan(new ImageSpan(context, 
							small ? CircleIcons.getSmallLinkIcon(context) : CircleIcons.getLinkIcon(context)), 
					matcher .start(),
					matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// From here on the result is always a SpannableString, even when there are no links.
		if (spannableString == null) {
			spannableString = new SpannableString(text);
		}
		matcher = mentionPattern.matcher(spannableString);
		while (matcher.find()) {
			spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.item_circle_text)), 
					matcher .start(),
					matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (spannableString != null) {
			text = spannableString;
		}
		return text;
	}
	public CharSequence highlightMentions(Context context, CharSequence text) {
		if (text == null || text.length() == 0) {
			return text;
		}

		SpannableString spannableString = new SpannableString(text);
		Matcher matcher = mentionPattern.matcher(spannableString);
		while (matcher.find()) {
			spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.item_circle_text)), 
					matcher .start(),
					matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		text = spannableString;
		return text;
	}
	
	public static int getRightTextSize(Context context) {
		if (rightTextSize == 0) {
			// Cached at six fifths of the dimension, with 0 meaning not yet computed; a 15 px
			// dimension gives 18.
			rightTextSize = (int) (context.getResources().getDimension(R.dimen.txt_item_right) * 6 / 5);
		}
		
		return rightTextSize;
	}
	public static int getTextSize(Context context) {
		if (textSize == 0) {
			textSize = (int) (context.getResources().getDimension(R.dimen.txt_item) * 6 / 5);
		}
		
		return textSize;
	}
	
	public static Bitmap loadEmotionBitmap(Context context, String emo, int size) {
		Bitmap bitmap = null;
		try {
			// The drawable name is the cache key, and the unscaled bitmap is what gets cached.
			bitmap = BitmapCache.getInstance().get(emo);
			if (bitmap == null) {
				Field field = R.drawable.class.getDeclaredField(emo);
				int resourceId = field.getInt(R.drawable.class);
				bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
				BitmapCache.getInstance().put(emo, bitmap);
			}
			// A scaled copy is made on every call with a positive size, and that copy is not
			// cached.
			if (size > 0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
			}
		} catch (Exception e) {
			bitmap = null;
		}
		
		return bitmap;
	}
	
	public static ImageSpan createEmotionSpan(Context context, String emo, int size) {
		Bitmap bitmap = loadEmotionBitmap(context, emo, size);
		if (bitmap == null) {
			return null;
		}
		
		// ALIGN_BOTTOM lines the image up with the bottom of the text line.
		return new ImageSpan(context, bitmap, ImageSpan.ALIGN_BOTTOM);
	}
}
