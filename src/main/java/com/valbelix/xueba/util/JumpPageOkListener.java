/*
 * OK handler of the jump-page dialog. It reads the typed text and ignores empty input or a page
 * outside 1..maxPage. Otherwise it closes the dialog, hides the keyboard and reports the page.
 */
package com.valbelix.xueba.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

final class JumpPageOkListener implements View.OnClickListener {
	final EditText input;
	final DialogUtils.JumpPageListener listener;
	final int maxPage;
	final Dialog dialog;
	final Context context;
	
	JumpPageOkListener(EditText page, DialogUtils.JumpPageListener listener, int totalPage, Dialog dialog, Context context) {
		this.input = page;
		this.listener = listener;
		this.maxPage = totalPage;
		this.dialog = dialog;
		this.context = context;
	}
	
	@Override
	public void onClick(View arg0) {
		String pageNum = input.getText().toString();
		if (listener == null || pageNum == null || "".equals(pageNum))
			return;
		// parseInt throws a NumberFormatException for text that is not a plain int, such as
		// 9999999999.
		int page = Integer.parseInt(pageNum);
		// 再次检查输入的页数范围
		if (page <= 0 || page > maxPage)
			return;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// The keyboard is hidden only when this click actually dismissed the dialog. context
			// must be an Activity for the cast.
			TextInputHelper.hideKeyboard((Activity) context, input);
		}
		// With a maxPage of 3, input 3 reports page 3, while 4 or 0 returns earlier without
		// reporting.
		listener.onPageSelected(page);
	}
}
