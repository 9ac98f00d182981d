package com.valbelix.xueba.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valbelix.xueba.ui.login.LoginActivity;

/**
 * Sends the user to sign in.
 */
public class LoginHelper {

	public static void startLogin(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		// Only an activity can start another one in its own task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
