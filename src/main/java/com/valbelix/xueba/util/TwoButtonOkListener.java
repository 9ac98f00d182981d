/*
 * Positive button of the two-button hint. It dismisses the dialog when it is showing, then calls
 * onConfirm; a null dialog or listener is skipped.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.view.View;

final class TwoButtonOkListener implements View.OnClickListener {
	final Dialog dialog;
	final DialogUtils.ConfirmListener listener;
	
	TwoButtonOkListener(Dialog dialog, DialogUtils.ConfirmListener listener) {
		this.dialog = dialog;
		this.listener = listener;
	}
	
	@Override
	public void onClick(View arg0) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (listener != null)
			listener.onConfirm();
	}
}
