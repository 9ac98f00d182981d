/*
 * Forwards web view load events to the activity. When a page starts, the listener sets loading,
 * spins the refresh button and blocks network images. When a page finishes, it updates the nav
 * buttons and favor state, clears loading and unblocks images, then rebuilds the menu each time.
 */
package com.valbelix.xueba.ui;

import android.text.TextUtils;
import android.webkit.WebView;

import com.valbelix.xueba.view.XuebaWebView;

class WebViewPageListener implements XuebaWebView.OnLoadListener {
	private final WebViewActivity activity;
	
	WebViewPageListener(WebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean shouldOverrideUrl(WebView view, String url) {
		// Returning false lets the web view load every URL itself.
		return false;
	}

	@Override
	public void onPageStarted2(String url) {
		activity.refreshButton.start();
		activity.webView.getSettings().setBlockNetworkImage(true);
		activity.loading = true;
		activity.updateFavorMenu();
	}

	@Override
	public void onPageFinished2(String url) {
		activity.updateNavButtons();
		activity.updateFavorState(url);
		activity.loading = false;
		activity.webView.getSettings().setBlockNetworkImage(false);
		activity.updateFavorMenu();
	}

	@Override
	public void onTitleReceived(String title) {
		// A title given at launch takes priority; otherwise the page's own title is shown, and a
		// null title becomes empty.
		if(TextUtils.isEmpty(activity.pageTitle)) {
			if(title != null)
				activity.titleView.setTitle(title);
			else
				activity.titleView.setTitle("");
		}
	}
	
}
