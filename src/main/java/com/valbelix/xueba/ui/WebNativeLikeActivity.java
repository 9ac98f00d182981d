/*
 * Hosts a web page in a titled screen while keeping navigation native-like: links to other http
 * pages open a new copy of this activity, and custom-scheme links go to the in-app router. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, reloads the page or
 * refreshes the points label in the title bar; the label also refreshes on each resume. Load
 * callbacks from the web view toggle the progress bar and fill the title when none was passed.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.PointInfo;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.ui.tools.AppsActivity;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.XuebaWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebNativeLikeActivity extends BaseBrightnessActivity implements View.OnClickListener, XuebaWebView.OnLoadListener{
	protected TitleView titleView;
	protected XuebaWebView webView;
	protected ProgressBar progressBar;
	protected String url;
	protected String title;
	protected RefreshReceiver refreshReceiver;
	protected TextView pointsView;
	/**
	 * Decides whether tapping the points label closes this page or opens the apps screen.
	 */
	protected boolean fromPage;
	/**
	 * Shows the points label; forced off for one distribution channel.
	 */
	protected boolean showPoint;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra("extra_url");
		// Without a URL the activity finishes and no views or receiver are set up, which is why
		// onDestroy checks the receiver for null.
		if(TextUtils.isEmpty(url)) {
			finish();
		}
		else {
			fromPage = getIntent().getBooleanExtra("extra_from", false);
			showPoint = getIntent().getBooleanExtra("extra_show_point", false);
			String umengChannel = AppUtils.getOwnMetaData(this, "UMENG_CHANNEL");
			if(!TextUtils.isEmpty(umengChannel) && "bbk".equals(umengChannel)){
				showPoint = false;
			}
			title = getIntent().getStringExtra("extra_title");
			setContentView(R.layout.activity_vip_center);
			
			titleView = (TitleView) findViewById(R.id.title);
			if(!TextUtils.isEmpty(title)) titleView.setTitle(title);
			webView = (XuebaWebView) findViewById(R.id.webview);
			progressBar = (ProgressBar) findViewById(R.id.progressbar);
			pointsView = (TextView) findViewById(R.id.title_txt_right_additional);
			
			pointsView.setOnClickListener(this);
			
			webView.setOnLoadListener(this);
			webView.loadUrl(url);
			
			refreshReceiver = new RefreshReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.valbelix.xueba.action.br.REFRESH_NATIVE_PAGE");
			filter.addAction("com.valbelix.xueba.action.br.REFRESH_MONEY");
			LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
		}
	}

	
	/**
	 * Shows the points parsed from the stored "money" JSON, or 0 when nothing is stored or it
	 * fails to parse, e.g. "0学币".
	 */
	private void setPointViewVisibility(){
		if(showPoint){
			pointsView.setVisibility(View.VISIBLE);
			String moneyString = PreferenceHelper.getInstance(this).getString("money", null);
			PointInfo info = null;
			if(moneyString != null){
				try {
					info = new PointInfo(new JSONObject(moneyString));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			pointsView.setText(String.format("%d学币", info == null ? 0 : info.point));
		} else{
			pointsView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(fromPage){
			finish();
		} else {
			Intent main = new Intent(WebNativeLikeActivity.this, AppsActivity.class);
			main.putExtra("from", true);
			startActivity(main);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setPointViewVisibility();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(refreshReceiver != null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		}
	}
	
	public static void start(Context context, String url) {
		start(context, url, null);
	}
	
	public static void start(Context context, String url, String title) {
		start(context, url, title, false);
	}
	
	/**
	 * A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
	 */
	public static void start(Context context, String url, String title, boolean showPoint) {
		Intent intent = new Intent(context, WebNativeLikeActivity.class);
		intent.putExtra("extra_url", url);
		if(!TextUtils.isEmpty(title)) intent.putExtra("extra_title", title);
		intent.putExtra("extra_show_point", showPoint);
		if(!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	public void onPageStarted2(String url) {
		// Only the page's own URL shows the progress bar, while any finished load hides it.
		if(url != null && url.equals(this.url)){
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageFinished2(String url) {
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onTitleReceived(String title) {
		// The page title is used only when no title extra was passed.
		if(TextUtils.isEmpty(this.title)) {
			titleView.setTitle(title);
		}
	}
	
	@Override
	public boolean shouldOverrideUrl(WebView view, String url) {
		// The current URL returns false and loads in the WebView. Any other URL is always
		// consumed: an http prefix (https included) without "newpage=false" opens a new activity,
		// a "valbelix" prefix goes to the router, and the rest load in place.
		if(!TextUtils.isEmpty(url)){
			// this.url keeps the first URL, so pages loaded in place are still compared against
			// it.
			if(!this.url.equals(url)){
				if(url.startsWith("http") && !url.contains("newpage=false")) {
					WebNativeLikeActivity.start(this, url, null, showPoint);
				} else if(url.startsWith("valbelix")){
					UrlRouter.routeUrl(this,url, "商城");
				} else{
					webView.loadUrl(url);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Forwards each received action to onRefreshBroadcast on the activity.
	 */
	class RefreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			onRefreshBroadcast(intent.getAction());
		}
	}
	
	public void onRefreshBroadcast(String action) {
		if("com.valbelix.xueba.action.br.REFRESH_NATIVE_PAGE".equals(action)){
			if(webView != null) webView.reload();
		} else if("com.valbelix.xueba.action.br.REFRESH_MONEY".equals(action)){
			setPointViewVisibility();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes activity results, such as a picked file, back to the web view.
		if(webView != null) webView.handleFileResult(requestCode, resultCode, intent);
	}
}
