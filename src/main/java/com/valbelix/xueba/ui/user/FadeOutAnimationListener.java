/*
 * Listener that sets the UserDetailActivity's titleView to GONE when the attached animation ends,
 * so the view stays in place until then; start and repeat do nothing.
 */
package com.valbelix.xueba.ui.user;

import android.view.View;
import android.view.animation.Animation;

class FadeOutAnimationListener implements Animation.AnimationListener {
	final UserDetailActivity activity;

	FadeOutAnimationListener(UserDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.titleView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
