/*
 * Hosts one XuebaWebView that loads the URL from the fragment arguments once and shows a progress
 * bar while that first URL loads. With the router flag set, it intercepts every link: "valbelix"
 * links go to UrlRouter, and other URLs open in a new WebViewActivity carrying the quiz flag.
 * Without the flag, this fragment intercepts nothing.
 */
package com.valbelix.xueba.ui.knowledge;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.xueba.R;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.view.XuebaWebView;

public class FragmentWeb extends CommonBaseFragment implements XuebaWebView.OnLoadListener {
	private Context context;
	private ProgressBar progressBar;
	private XuebaWebView webView;
	private View rootView;
	private boolean router = false;
	private boolean quiz = false;
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		Bundle args = getArguments();
		url = args.getString("extra_url");
		router = args.getBoolean("extra_router", false);
		quiz = args.getBoolean("extra_quiz", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built and loaded once. A recreated fragment view reuses the same web view,
		// after detaching it from its old parent below.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_web, container, false);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
			
			webView = (XuebaWebView) rootView.findViewById(R.id.webview);
			webView.setOnLoadListener(this);
			webView.loadUrl(url);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forwards the lifecycle so the web view pauses and resumes together with the fragment.
		if (webView != null) webView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) webView.onPause();
	}

	@Override
	public void onPageStarted2(String url) {
		if (url == null) return;
		// Only a start of the initial URL shows the bar, while any finished load hides it. After
		// following a link, for example, the bar stays hidden.
		if (url.equals(this.url)) {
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

	@Override
	public boolean shouldOverrideUrl(WebView view, String url) {
		if (router) {
			if (!TextUtils.isEmpty(url)) {
				if (url.startsWith("valbelix")) {
					UrlRouter.routeUrl(context, url, null);
				} else {
					WebViewActivity.startWithOptions(context, url, null, true, true, quiz);
				}
			}
			// Empty URLs are swallowed too, since true is returned whenever routing is on.
			return true;
		}
		return false;
	}
}
