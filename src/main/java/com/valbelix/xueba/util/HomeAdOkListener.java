/*
 * OK handler of the home guide ad. It closes the dialog if it is shown, routes to item.downloadUrl
 * through UrlRouter with the label "首页推荐", then sets "show_binding_app" to true.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.BindingApp;

final class HomeAdOkListener implements View.OnClickListener {
	final Dialog dialog;
	final Context context;
	final BindingApp item;
	
	HomeAdOkListener(Dialog dialog, Context context, BindingApp item) {
		this.dialog = dialog;
		this.context = context;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// 跳转到推荐应用指定地址
        UrlRouter.routeUrl(context, item.downloadUrl, "首页推荐");
        // Stored after routing, so the flag is set only if routeUrl returns without throwing.
        PreferenceHelper.getInstance(context).putBoolean("show_binding_app", true);
	}
}
