/*
 * Cancel handler of the jump-page dialog: it dismisses the dialog when it is showing, then calls
 * onCancel.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.view.View;

final class JumpPageCancelListener implements View.OnClickListener {
	final Dialog dialog;
	final DialogUtils.JumpPageListener listener;
	
	JumpPageCancelListener(Dialog dialog, DialogUtils.JumpPageListener listener) {
		this.dialog = dialog;
		this.listener = listener;
	}
	
	@Override
	public void onClick(View arg0) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// The listener must be non-null; a null one throws a NullPointerException on click.
		listener.onCancel();
	}
}
