/*
 * Forwards clicks on the login-error text to LoginActivity.handleLoginError for the activity it
 * was created with.
 */
package com.valbelix.xueba.ui.login;

import android.view.View;

class LoginErrorClickListener implements View.OnClickListener {
	final LoginActivity activity;
	LoginErrorClickListener(LoginActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.handleLoginError();
	}
}
