/*
 * Marks the focus view invisible and asks for a redraw with postInvalidate, which may be called
 * from a non-UI thread.
 */
package com.valbelix.xueba.ui.qa;

class FocusViewHideRunnable implements Runnable {

	final FocusView view;
	
	FocusViewHideRunnable(FocusView view){
		this.view = view;
	}
	
	@Override
	public void run() {
		view.visible = false;
		view.postInvalidate();
	}

}
