/*
 * Indicator views implement this to receive ViewPager page change callbacks.
 */
package com.valbelix.xueba.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	
}
