/*
 * Scroll view that passes each scroll position change to one optional listener.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	private ScrollListener scrollListener;
	
	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener runs after the superclass update and receives the new and old offsets. With
		// no listener set, scrolling works as usual.
		if(this.scrollListener != null){
			this.scrollListener.onScrollChanged2(l, t, oldl, oldt);
		}
	}
	
	public interface ScrollListener{
		public void onScrollChanged2(int l, int t, int oldl, int oldt);
	}
	
	/**
	 * Set the scroll listener
	 * @param listener
	 */
	public void setOnScrollListener(ScrollListener listener){
		// Replaces any earlier listener, and null turns forwarding off.
		this.scrollListener = listener;
	}
	
}
