/*
 * OK handler of the question ad. It closes the dialog if it is shown, then routes to item.url
 * through UrlRouter with the label "作业问答". item must be non-null.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.valbelix.xueba.entity.PopupConfig;

final class QaAdOkListener implements View.OnClickListener {
	final Dialog dialog;
	final Context context;
	final PopupConfig item;
	
	QaAdOkListener(Dialog dialog, Context context, PopupConfig item) {
		this.dialog = dialog;
		this.context = context;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// 跳转到广告指定地址
        UrlRouter.routeUrl(context, item.url, "作业问答");
	}
}
