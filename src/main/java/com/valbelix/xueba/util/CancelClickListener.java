/*
 * Click handler that dismisses its dialog when it is showing, then calls the listener's onCancel.
 * Either reference may be null; a null listener just closes the dialog.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final Dialog dialog;
	final DialogUtils.ConfirmListener listener;

	CancelClickListener(Dialog dialog, DialogUtils.ConfirmListener listener) {
		this.dialog = dialog;
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (listener != null)
			listener.onCancel();
	}
}
