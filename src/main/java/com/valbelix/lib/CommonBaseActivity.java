package com.valbelix.lib;

import android.app.Activity;

import com.valbelix.lib.util.Logger;

/**
 * Base of the app's plain activities. A back press goes through onBack() and then
 * onCloseRequested(), whose default is the platform's back behaviour.
 */
public class CommonBaseActivity extends Activity {

	public Logger logger = new Logger(getClass());
	public Logger log = logger;

	@Override
	public void onBackPressed() {
		onBack();
	}

	protected void onBack() {
		onCloseRequested();
	}

	protected void onCloseRequested() {
		super.onBackPressed();
	}
}
