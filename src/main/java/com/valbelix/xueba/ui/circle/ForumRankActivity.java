/*
 * Shows a forum's rank list in an embedded web view, with a progress bar while the rank page loads
 * and a title-bar action that opens a help page. The activity closes at once when no Forum comes
 * with the intent, because the rank URL is built from its id.
 */
package com.valbelix.xueba.ui.circle;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.valbelix.xueba.R;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.XuebaWebView;

public class ForumRankActivity extends BaseBrightnessActivity implements View.OnClickListener, XuebaWebView.OnLoadListener {
	protected String rankUrl;
	protected Forum forum = null;
	protected XuebaWebView webView;
	protected TitleView titleView;
	protected ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forum = (Forum) getIntent().getParcelableExtra("extra_forum");
		if(forum == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_forum_rank);
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setOnRightClickListener(this);
		webView = (XuebaWebView) findViewById(R.id.webview);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		
		rankUrl = ForumApi.getRanklistUrl(this, forum.forumId);
		
		webView.setOnLoadListener(this);
		webView.loadUrl(rankUrl);
	}

	@Override
	public void onClick(View v) {
		WebViewActivity.startWithoutOptions(this, BaseApi.buildUrl(this, "/forum/ranklist_help"));
	}

	@Override
	public void onPageStarted2(String url) {
		// The bar appears only when the rank page itself starts loading, while any page that
		// finishes hides it.
		if(url != null && url.equals(rankUrl)) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageFinished2(String url) {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onTitleReceived(String title) {
		
	}

	/**
	 * Returns false for every URL, so no link is intercepted by this activity.
	 */
	@Override
	public boolean shouldOverrideUrl(WebView view, String url) {
		return false;
	}
}
