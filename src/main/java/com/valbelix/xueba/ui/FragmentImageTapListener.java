/*
 * Tapping the image closes the hosting activity with the alpha_in and alpha_out animations.
 */
package com.valbelix.xueba.ui;

import android.view.View;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.view.imagebrowser.ImageAttacher;

class FragmentImageTapListener implements ImageAttacher.OnImageTapListener {
	private final FragmentImageDetail fragment;
	
	FragmentImageTapListener(FragmentImageDetail fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onImageTap(View view, float x, float y) {
		// The fragment must still be attached and have an activity, so a tap after detaching is
		// ignored instead of passing a null activity.
		if(fragment.isAdded() && fragment.getActivity() != null)
			ToastHelper.finishActivity(fragment.getActivity(), R.anim.alpha_in, R.anim.alpha_out);
	}
	
}
