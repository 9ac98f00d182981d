/*
 * A TabHost whose window-focus dispatch discards any exception thrown while it runs.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class XuebaTabHost extends TabHost {
	

	public XuebaTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XuebaTabHost(Context context) {
		super(context);
	}
	
	@Override
	public void dispatchWindowFocusChanged(boolean hasFocus) {
		// A focus change that throws is dropped and nothing else happens.
		try {
			super.dispatchWindowFocusChanged(hasFocus);
		} catch (Exception e) {
		}
	}

}
