/*
 * Wraps the input-method and clipboard services to show or hide the soft keyboard and copy text.
 * insertMention puts an @mention into an editable builder and covers it with an image span, so the
 * mention renders as one drawn tag.
 */
package com.valbelix.xueba.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;

public class TextInputHelper {

	/**
	 * 显示软件盘
	 */
	public static void showKeyboard(Activity a, View v) {
		((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 隐藏软件盘
	 */
	public static void hideKeyboard(Activity a, View v) {
		((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * 复制文本到剪贴板
	 */
	public static void copyToClipboard(Context c, String s, boolean bShowMsg) {
		ClipboardManager cmb = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);

		cmb.setText(s);
		if (bShowMsg) {
			ToastHelper.showToast(c, "已复制到剪贴板");
		}
	}

	/**
	 * 插入at
	 */
	public static void insertMention(Context context, int index, String nick, SpannableStringBuilder sb) {
		int tempIndex = sb.length();
		String inserted = "@" + nick + " ";
		if (index >= 0 && index <= sb.length()) {
			// When the character before index is not a space, the insert point moves to just past
			// the next double space at or after index, if one exists.
			if (index > 0 && sb.charAt(index - 1) != ' ') {
				int i = sb.toString().indexOf("  ", index);
				if (i > 0) {
					index = i + 2;
				}
			}
			sb.insert(index, inserted);
			// This trailing space lies outside the span range computed below.
			sb.insert(index + inserted.length(), " ");
		} else {
			sb.append(inserted);
			sb.append(" ");
			// An out-of-range index appends instead, so the span starts at the old length.
			index = tempIndex;
		}

		// Example: sb "hi", index 2, nick "bob": 'i' is not a space and no double space follows,
		// so the text becomes "hi@bob  " and the span covers 2 to 7.
		int end = inserted.length() + index;

		// The mention is trimmed and ellipsized to 8 before it is drawn into the bitmap.
		Bitmap bitmap = PicUtils.createTextBitmap(context, StringUtils.ellipsize(inserted.trim(), 8),
				context.getResources().getDimension(R.dimen.txt_item), context.getResources().getColor(R.color.item_circle_text), 0);
		ImageSpan span = new ImageSpan(context, bitmap);
		sb.setSpan(span, index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

}
