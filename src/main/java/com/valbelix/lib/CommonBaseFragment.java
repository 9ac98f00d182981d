package com.valbelix.lib;

import android.support.v4.app.Fragment;

import com.valbelix.lib.util.Logger;

/**
 * Base of the app's support fragments.
 */
public class CommonBaseFragment extends Fragment {

	public Logger logger = new Logger(getClass());
	public Logger log = logger;
}
