/*
 * Stop-prompt handler of the question ad. It closes the dialog if it is shown and saves
 * item.packageName under the preference key "stop_prompt".
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.PopupConfig;

final class QaAdPromptListener implements View.OnClickListener {
	final Dialog dialog;
	final Context context;
	final PopupConfig item;
	
	QaAdPromptListener(Dialog dialog, Context context, PopupConfig item) {
		this.dialog = dialog;
		this.context = context;
		this.item = item;
	}
	
	@Override
	public void onClick(View v) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// The value is written whether or not the dialog was showing, and item must be non-null.
		PreferenceHelper.getInstance(context).putString("stop_prompt", item.packageName);
	}
}
