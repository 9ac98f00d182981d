/*
 * On click, dismisses the dialog if it is still showing, then calls onCancel; either one may be
 * null.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.view.View;

final class DialogDismissListener implements View.OnClickListener {

	final Dialog dialog;
	final DialogUtils.ConfirmListener callback;
	DialogDismissListener(Dialog dialog, DialogUtils.ConfirmListener callback){
		this.dialog = dialog;
		this.callback = callback;
	}
	
	@Override
	public void onClick(View view) {
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		if(callback != null){
			callback.onCancel();
		}
	}

}
