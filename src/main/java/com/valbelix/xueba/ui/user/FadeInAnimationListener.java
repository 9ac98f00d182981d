/*
 * Listener that makes the UserDetailActivity's titleView visible only once the attached animation
 * has ended; the start and repeat callbacks do nothing.
 */
package com.valbelix.xueba.ui.user;

import android.view.View;
import android.view.animation.Animation;

class FadeInAnimationListener implements Animation.AnimationListener {
	final UserDetailActivity activity;

	FadeInAnimationListener(UserDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.titleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
