/*
 * Close button of the ad dialog. It dismisses the dialog when it is showing and does nothing else,
 * writing no preference.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.view.View;

final class QaAdCancelListener implements View.OnClickListener {
	final Dialog dialog;
	
	QaAdCancelListener(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View arg0) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
