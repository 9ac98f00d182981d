/*
 * Keeps the pager's position indicator text in step with the selected page; scroll events are
 * ignored.
 */
package com.valbelix.xueba.ui;

import android.support.v4.view.ViewPager;

import com.valbelix.xueba.R;

class ImagePagerPageListener implements ViewPager.OnPageChangeListener {
	private final ImagePagerActivity activity;
	
	ImagePagerPageListener(ImagePagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Position is zero-based, so it is shown plus one: selecting index 2 of 5 pages formats
		// the indicator string with 3 and 5.
		String indicatorText = activity.getString(R.string.image_viewpager_indicator, position + 1, activity.viewPager.getAdapter().getCount());
		activity.indicator.setText(indicatorText);
	}
	
}
