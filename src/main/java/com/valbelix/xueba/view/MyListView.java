/*
 * List view that measures all its items at full height instead of scrolling them.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView extends ListView {

	
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context) {
		super(context);
	}
	
	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
	    // Same spec as MyGridView: the shifted maximum fits the 30 size bits, so the list sizes
	    // itself to its total content.
	    heightMeasureSpec =MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>1,MeasureSpec.AT_MOST);
	    super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
}
