/*
 * Text watcher on the page field. It makes the OK button clickable only while the text parses to a
 * page in 1..maxPage.
 */
package com.valbelix.xueba.util;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

final class PageInputWatcher implements TextWatcher {
	final int maxPage;
	final Button button;

	PageInputWatcher(int maxPage, Button button) {
		this.maxPage = maxPage;
		this.button = button;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 实时检查输入内容
		if (!TextUtils.isEmpty(s)) {
			// The value stays -1 when parsing fails, for example on "12a" or an int overflow, so
			// the button is disabled.
			int page = -1;
			try {
				page = Integer.parseInt(s.toString());
			} catch (NumberFormatException e) {
			}
			// With a maxPage of 3, "3" enables the button, while "0" or "4" disables it.
			if (page > 0 && page <= maxPage) {
				button.setClickable(true);
			} else {
				button.setClickable(false);
			}
		} else {
			button.setClickable(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
