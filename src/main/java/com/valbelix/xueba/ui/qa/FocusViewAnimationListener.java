package com.valbelix.xueba.ui.qa;

class FocusViewAnimationListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

	final FocusView view;
	
	FocusViewAnimationListener(FocusView view){
		this.view = view;
	}
	
	@Override
	public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
		// What getAnimatedValue() returns must print as a float. Otherwise parseFloat throws
		// NumberFormatException.
		view.halfSize = Float.parseFloat(animation.getAnimatedValue().toString());
		view.postInvalidate();
	}

}
