/*
 * Shows a help page that is bundled in the app's assets, inside a WebView. The WebView is built in
 * code with the application context and added to the layout's container, rather than declared in
 * the layout. onDestroy stops the WebView, detaches it and destroys it, then drops the reference.
 */
package com.valbelix.xueba.ui;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.valbelix.xueba.R;

public class HelpActivity extends BaseActivity{
	WebView webView;
	LinearLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		container = (LinearLayout)findViewById(R.id.container);
        // The WebView is created with the application context instead of the activity.
        webView = new WebView(getApplicationContext());
        WebSettings setting = webView.getSettings();
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setting.setJavaScriptEnabled(true);
        setting.setSavePassword(false);
        setting.setSupportZoom(false);
        setting.setBuiltInZoomControls(false);
        setting.setPluginsEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl("file:///android_asset/html/help/stable.html");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        container.addView(webView);
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
            if(webView != null){
                webView.stopLoading();
                webView.clearCache(false);
                webView.destroyDrawingCache();
                webView.removeAllViews();
                webView.freeMemory();
                // The WebView is removed from the container before destroy() is called on it.
                container.removeAllViews();
                webView.destroy();
                // Setting the field to null keeps this teardown from running twice.
                webView = null;
            }
        System.gc();
    }
}
