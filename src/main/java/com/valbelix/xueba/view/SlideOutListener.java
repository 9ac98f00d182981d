package com.valbelix.xueba.view;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Hides the order panel once its slide-out animation has ended.
 */
class SlideOutListener extends AnimatorListenerAdapter {
	private final CommentSelectView selectView;

	SlideOutListener(CommentSelectView selectView) {
		this.selectView = selectView;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		selectView.setVisibility(View.GONE);
	}
}
