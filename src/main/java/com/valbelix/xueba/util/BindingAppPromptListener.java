/*
 * Click handler that closes its dialog if it is open, then stores true under the preference key
 * "show_binding_app".
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;

final class BindingAppPromptListener implements View.OnClickListener {
	final Dialog dialog;
	final Context context;
	
	BindingAppPromptListener(Dialog dialog, Context context) {
		this.dialog = dialog;
		this.context = context;
	}
	
	@Override
	public void onClick(View view) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// The flag is written even when the dialog was null or already hidden.
		PreferenceHelper.getInstance(context).putBoolean("show_binding_app", true);
	}
}
