/*
 * Confirm handler for the detect dialog: it closes the dialog when it is showing, then calls
 * onConfirm. A null dialog or listener is tolerated.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.view.View;

final class DetectOkListener implements View.OnClickListener {
	final Dialog dialog;
	final DialogUtils.ConfirmListener listener;
	
	DetectOkListener(Dialog dialog, DialogUtils.ConfirmListener listener) {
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
