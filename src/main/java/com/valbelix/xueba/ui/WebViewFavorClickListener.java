/*
 * Menu click listener that toggles the favorite state of the page now shown in the web view
 * activity.
 */
package com.valbelix.xueba.ui;

import android.view.View;

class WebViewFavorClickListener implements View.OnClickListener {
	private final WebViewActivity activity;
	
	WebViewFavorClickListener(WebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.toggleFavor();
	}
	
}
