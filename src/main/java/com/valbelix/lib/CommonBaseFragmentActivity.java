package com.valbelix.lib;

import android.support.v4.app.FragmentActivity;

import com.valbelix.lib.util.Logger;

/**
 * Base of the app's activities that hold support fragments.
 */
public class CommonBaseFragmentActivity extends FragmentActivity {

	public Logger logger = new Logger(getClass());
	public Logger log = logger;
}
