package com.valbelix.xueba.util;

import android.content.Context;

/**
 * The login hint's buttons: confirming opens the login screen, cancelling only closes the hint.
 */
final class LoginRedirectListener implements DialogUtils.ConfirmListener {
	final Context context;

	LoginRedirectListener(Context context) {
		this.context = context;
	}

	@Override
	public void onConfirm() {
		LoginHelper.startLogin(context);
	}

	@Override
	public void onCancel() {
	}
}
