/*
 * Extends d_2 with a View reference. Through that view it invalidates, posts delayed runnables and
 * removes them, and each of these calls does nothing while view is null.
 */
package com.valbelix.xueba.util;

import android.view.View;

import pl.droidsonroids.gif.d_2;

public class ViewGifDrawable extends d_2 {
	
	public View view;
	
	public ViewGifDrawable(View view, String localPath) {
		super(localPath);
		this.view = view;
	}
	
	public void invalidateView() {
		if (view != null) {
			view.invalidate();
		}
	}
	
	public void postViewDelayed(Runnable runnable, long time) {
		if (view != null) {
			view.postDelayed(runnable, time);
		}
	}
	
	public void removeViewCallbacks(Runnable runnable) {
		if (view != null) {
			view.removeCallbacks(runnable);
		}
	}

}
