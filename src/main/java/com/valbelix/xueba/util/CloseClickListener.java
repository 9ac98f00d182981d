/*
 * Click handler that only dismisses its dialog, skipping a null or already hidden one; no callback
 * is made.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	final Dialog dialog;
	
	CloseClickListener(Dialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
