package com.valbelix.lib.util;

import android.app.Activity;

/**
 * Sets the activity's transition animations for the activity change just made.
 */
public class ModeAnimator {

	public ModeAnimator(Activity activity, int enterAnim, int exitAnim) {
		activity.overridePendingTransition(enterAnim, exitAnim);
	}
}
