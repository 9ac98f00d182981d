/*
 * Shows a web page in the app's web view, with a title-bar menu for favoring and sharing and an
 * optional bottom bar with back, forward and refresh. Launch options come either from a valbelix
 * scheme URI or from intent extras, and parseIntent reads them before any view exists; the static
 * start helpers build those extras. Once initViews has run, WebViewPageListener drives the shared
 * state. The loading and favored flags decide which menu items updateFavorMenu adds. The current
 * history item supplies the title and URL used for favoring and sharing.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebHistoryItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.ShareSDK;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.config.ShareHelper;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.ShareAction;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.favor.FavorWeb;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.view.BaseTitleView;
import com.valbelix.xueba.view.ProgressButton;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.XuebaWebView;

import java.util.HashMap;

public class WebViewActivity extends BaseBrightnessActivity implements ShareHelper.ShareCallback {
	protected ShareHelper shareController;
	
	protected XuebaWebView webView;
	protected String url;
	protected String pageTitle;
	protected TitleView titleView = null;
	protected ImageView backwardButton, forwardButton;
	protected View bottomLayout;
	protected ProgressButton refreshButton;
	protected RelativeLayout rootLayout;
	
	/**
	 * Defaults for the menu and bottom bar; parseIntent overwrites some of them depending on how
	 * the activity was launched.
	 */
	protected boolean favorEnable = true;
	protected boolean shareEnable = true;
	protected boolean bottomEnable = true;
	protected boolean titleBarEnable = true;
	/**
	 * quizMode picks the favor type, 4 when set and 5 otherwise.
	 */
	protected boolean quizMode = false;
	/**
	 * Starts true, so no favor or share item appears until the first page finishes.
	 */
	protected boolean loading = true;
	protected boolean favored = false;
	/**
	 * Set only for scheme launches; finish uses it to reopen the app through the splash screen.
	 */
	protected boolean launchedFromScheme = false;
	
	/**
	 * Stays 0 when no user is logged in, so favorites are then stored and looked up under 0.
	 */
	protected long userId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// parseIntent must run first, because the URL and flags it sets decide whether the
		// activity stays open and how initViews lays out the screen.
		parseIntent();
		// No usable URL closes the activity at once, e.g. a scheme link whose url parameter is
		// neither http nor https.
		if(TextUtils.isEmpty(url)) {
			finish();
			return;
		}

		User user = AccountManager.getInstance(this).getUser();
		// The uid is parsed as a long; a non-numeric uid throws here.
		if(user != null)
			userId = Long.parseLong(user.uid);
		ShareSDK.initSDK(this);

		initViews();
		webView.requestFocus();
		webView.loadUrl(url);
		
		titleView.rightButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 从Intent提取启动参数
	 * scheme为secretlisa时从uri的查询参数读取，否则从extra读取
	 */
	private void parseIntent() {
		Intent intent = getIntent();
		String scheme = intent.getScheme();
		if("valbelix".equals(scheme)) {
			Uri data = intent.getData();
			// A scheme launch without data leaves url null, so onCreate then finishes.
			if(data == null)
				return;
			String target = data.getQueryParameter("url");
			String targetScheme = target == null ? null : Uri.parse(target).getScheme();
			// Only http and https targets are accepted; any other scheme or a missing parameter
			// leaves url null.
			if("http".equalsIgnoreCase(targetScheme) || "https".equalsIgnoreCase(targetScheme))
				url = target;
			pageTitle = data.getQueryParameter("title");
			String showBottom = data.getQueryParameter("show_bottom");
			String shareEnable = data.getQueryParameter("share_enable");
			// Boolean.valueOf is true only for "true", ignoring case, so any other non-empty value
			// turns the option off; an empty or absent parameter keeps the default.
			if(!TextUtils.isEmpty(shareEnable))
				this.shareEnable = Boolean.valueOf(shareEnable);
			if(!TextUtils.isEmpty(showBottom))
				bottomEnable = Boolean.valueOf(showBottom);
			launchedFromScheme = true;
		} else {
			url = intent.getStringExtra("url");
			pageTitle = intent.getStringExtra("title");
			// When extras are absent the defaults are no favor, no share, no quiz and a visible
			// bottom bar.
			favorEnable = intent.getBooleanExtra("extra_favor_enable", false);
			shareEnable = intent.getBooleanExtra("extra_share_enable", false);
			quizMode = intent.getBooleanExtra("extra_quiz", false);
			bottomEnable = intent.getBooleanExtra("extra_bottom", true);
		}
	}
	
	public static void startWithOptions(Context context, String url, String title, 
			boolean favorEnable, boolean shareEnable, boolean quiz) {
		// This entry point always turns the bottom bar off.
		start(context, url, title, favorEnable, shareEnable, quiz, false);
	}
	
	/**
	 * 
	 * @param favorEnable	是否可收藏
	 * @param shareEnable	是否可分享
	 * @param quizMode		收藏页面所属模块
	 * @param bottomEnable	底部是否显示后退前进按钮
	 */
	public static void start(Context context, String url, String title, 
			boolean favorEnable, boolean shareEnable, boolean quizMode, boolean bottomEnable) {
		// A null or empty URL makes this a no-op.
		if(!TextUtils.isEmpty(url)) {
			String urlLowcase = url.toLowerCase();
			if(!urlLowcase.startsWith("http://")
					&& !urlLowcase.startsWith("https://")
					&& !urlLowcase.startsWith("rtsp://")
					&& !urlLowcase.startsWith("ftp://")) {
				url = "http://" + url;
			}
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			intent.putExtra("extra_favor_enable", favorEnable);
			intent.putExtra("extra_share_enable", shareEnable);
			intent.putExtra("extra_quiz", quizMode);
			intent.putExtra("extra_bottom", bottomEnable);
			context.startActivity(intent);
		}
	}
	
	/**
	 * 仅传入url，启动webview
	 */
	public static void startUrl(Context context, String url) {
		startWithOptions(context, url, null, false, false, false);
	}
	
	/**
	 * 启动不带任何按钮的webview
	 */
	public static void startWithoutOptions(Context context, String url) {
		// Unlike start, the URL is passed on unchanged, with no prefix check and no title, and an
		// empty URL is still sent; onCreate then closes it.
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("extra_favor_enable", false);
		intent.putExtra("extra_share_enable", false);
		intent.putExtra("extra_bottom", false);
		context.startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(webView != null)
			webView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(webView != null)
			webView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(webView != null)
			webView.destroyView();
	}
	
	@Override
	public void finish() {
		// When the main activity is not running and the page came from a scheme link, the splash
		// screen is started before this one closes.
		if(!MainActivity.active) {
			if(launchedFromScheme) {
				Intent mainIntent = new Intent(this, SplashActivity.class);
				startActivity(mainIntent);
			} 
		}
		super.finish();
	}
	
	public void initViews() {
		setContentView(R.layout.activity_webview);
		webView = (XuebaWebView) findViewById(R.id.webview);
		titleView = (TitleView)findViewById(R.id.title);
		bottomLayout = findViewById(R.id.layout_bottom);
		backwardButton = (ImageView)findViewById(R.id.btn_backward);
		forwardButton = (ImageView)findViewById(R.id.btn_forward);
		refreshButton = (ProgressButton)findViewById(R.id.btn_refresh);
		rootLayout = (RelativeLayout)findViewById(R.id.root);

		shareController = new ShareHelper(this, titleView);
		shareController.setShareCallback(this);
		
		if(!bottomEnable) {
			bottomLayout.setVisibility(View.GONE);
		}
		// Runs before any page loads, so both nav buttons start dimmed and the refresh spinner
		// starts stopped.
		updateNavButtons();
		if(!TextUtils.isEmpty(pageTitle))
			titleView.setTitle(pageTitle);
		// The page listener is attached last, after every view field it touches has been assigned.
		webView.setOnLoadListener(new WebViewPageListener(this));
	}
	
	public void updateFavorMenu() {
		// With all three options off, the menu button is only hidden; otherwise the menu is
		// cleared and rebuilt on each call, so items never pile up.
		if(!favorEnable && !shareEnable && !titleBarEnable) {
			titleView.rightButton.setVisibility(View.INVISIBLE);
		} else {
			titleView.clearMenu();
			// Items are added only after a page has finished loading.
			if(favorEnable && !loading) {
				BaseTitleView.MenuItem2 item2 = new BaseTitleView.MenuItem2();
				if(favored) {
					item2.iconRes = R.drawable.ic_menu_unfavor;
					item2.label = "取消收藏";
				} else {
					item2.iconRes = R.drawable.ic_menu_favor;
					item2.label = "收藏";
				}
				item2.listener = new WebViewFavorClickListener(this);
				titleView.addMenuItem(item2);
			}
			if(shareEnable && !loading)
				shareController.addShareMenuItems();
		}
	}
	
	public void toggleFavor() {
		if(webView == null)
			return;
		// The current history item is favored, not the launch URL, so a page reached by following
		// links is the one saved.
		WebHistoryItem item = webView.copyBackForwardList().getCurrentItem();
		if(item != null) {
			String title = item.getTitle();
			String url = item.getUrl();
			if(TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
				ToastHelper.showTextToast(this, "无法收藏");
				return;
			}
			// The toggle flips favored and writes the change locally, then starts a favor sync and
			// rebuilds the menu so its icon and label match.
			if(favored) {
				// 收藏类型：答题页面为4，其他网页为5
				int type = quizMode ? 4 : 5;
				DaoProvider.getListingStore(this).removeFavor(userId, type, url);
				favored = false;
				ToastHelper.showToast(this, R.string.favor_remove);
				HashMap<String, String> map2 = new HashMap<String, String>();
				map2.put("name", "取消收藏网页");
				Analytics.onEventWithParams(this, "click_favor", map2);
			} else {
				int type = quizMode ? 4 : 5;
				FavorWeb favorWeb = new FavorWeb(title, url, userId, type);
				DaoProvider.getListingStore(this).addFavor(favorWeb);
				logger.info(favorWeb);
				favored = true;
				ToastHelper.showToast(this, R.string.favor_add);
				HashMap<String, String> map2 = new HashMap<String, String>();
				map2.put("name", "收藏网页");
				Analytics.onEventWithParams(this, "click_favor", map2);
			}
			UpdateDataService.startFavorSync(this, true);
			updateFavorMenu();
		}
	}
	
	public void updateFavorState(String url) {
		if(favorEnable) {
			// The lookup uses the same user and type as toggleFavor, so a page saved earlier shows
			// as favored; with favoring off, favored is left unchanged.
			boolean exists = DaoProvider.getListingStore(this).isFavored(userId, quizMode ? 4 : 5, url);
			if(exists) {
				favored = true;
			} else {
				favored = false;
			}
		}
	}
	
	@Override
	public void selectShareTarget(int platform) {
		if(webView == null)
			return;
		WebHistoryItem item = webView.copyBackForwardList().getCurrentItem();
		if(item != null) {
			String title = item.getTitle();
			String url = item.getUrl();
			if(TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
				ToastHelper.showTextToast(this, "无法分享");
				return;
			}
			// The share carries a fixed heading from resources, the page title as its text and the
			// page URL in imageUrl.
			ShareAction action = new ShareAction();
			action.title = getString(R.string.qq_share_from);
			action.text = title;
			action.imageUrl = url;
			action.platform = platform;
			shareController.share(action);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		// Back always goes to the web view, which steps back in history or finishes; it is
		// reported as handled so the default back action does not also run.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			webView.goBackOrFinish();
			processed = true;
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}
	
	public void backword(View view) {
		webView.goBackOrFinish();
	}
	
	public void forward(View view) {
		webView.goForward();
	}
	
	public void refresh(View view) {
		// Ignored while the button is spinning; the spinner starts when a page starts and stops in
		// updateNavButtons.
		if(!refreshButton.isSpinning())
			webView.reload();
	}
	
	public void updateNavButtons() {
		// Alpha 255 is fully opaque, while 77 of 255 is about 30 percent and marks a direction
		// with no history.
		if(webView.canGoBack())
			backwardButton.setAlpha(255);
		else
			backwardButton.setAlpha(77);
		if(webView.canGoForward())
			forwardButton.setAlpha(255);
		else
			forwardButton.setAlpha(77);
		// Also stops the refresh spinner, because this runs when a page finishes.
		refreshButton.stop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is offered both to the web view's file handling and to the share manager.
		if(webView != null)
			webView.handleFileResult(requestCode, resultCode, data);
		QqShareManager.getInstance(this).onShareActivityResult(requestCode, resultCode, data);
	}
	
}
