package com.valbelix.xueba.ui.qa;

class FocusViewAnimationListener implements com.a.a.ad.b_2 {

	final FocusView view;
	
	FocusViewAnimationListener(FocusView view){
		this.view = view;
	}
	
	@Override
	public void a(com.a.a.ad animation) {
		// What k() returns must print as a float. Otherwise parseFloat throws
		// NumberFormatException.
		view.halfSize = Float.parseFloat(animation.k().toString());
		view.postInvalidate();
	}

}
