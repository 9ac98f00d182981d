/*
 * Hosts FragmentFavorTab in the content area and keeps it current: a local broadcast receiver,
 * registered in onCreate and removed in onDestroy, makes the tab refresh its current tab whenever
 * REFRESH_FAVOR arrives. onCreate asks UpdateDataService to start a favour sync only after the
 * receiver is registered.
 */
package com.valbelix.xueba.ui.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.view.TitleView;

public class MyFavorActivity extends BaseFragmentActivity {

	private TitleView titleView;
	
	private FragmentFavorTab favorTab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_fragment_content);
		
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle(R.string.item_more_favor);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		favorTab = new FragmentFavorTab();
		// replace puts a fresh FragmentFavorTab into R.id.content on every onCreate; favorTab
		// keeps the reference the receiver refreshes.
		fragmentManager.beginTransaction().replace(R.id.content, favorTab).commit();
		favorReceiver = new FavorReceiver();
		favorReceiver.register();
		
		UpdateDataService.startFavorSync(this, true);
		applyTitleTheme();
	}
	
	/**
	 * 配置标题
	 */
	private void applyTitleTheme() {
		// Only the title bar is themed here; themeApplier is inherited from the base class.
		themeApplier = new ThemeBuilder(this)
		.backgroundColor(R.id.title, R.attr.title_background_color)
		.build();
	}

	private FavorReceiver favorReceiver;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers favorReceiver never having been created.
		if (favorReceiver != null) {
			favorReceiver.unregister();
		}
	}
	
	class FavorReceiver extends BroadcastReceiver{
		/**
		 * Tracks registration so register and unregister can each be called twice without
		 * registering the receiver twice or unregistering one that is not registered.
		 */
		boolean registered = false;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && "com.valbelix.xueba.action.br.REFRESH_FAVOR".equals(action)) {
				if (favorTab != null) favorTab.refreshCurrentTab();
			}
		}
		
		public void register() {
			if (!registered) {
				registered = true;
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.valbelix.xueba.action.br.REFRESH_FAVOR");
				// Registered with LocalBroadcastManager, so only broadcasts sent inside this app
				// through the same manager reach it.
				LocalBroadcastManager.getInstance(MyFavorActivity.this).
					registerReceiver(this, intentFilter);
			}
		}
		
		public void unregister() {
			if (registered) {
				registered = false;
				LocalBroadcastManager.getInstance(MyFavorActivity.this).
					unregisterReceiver(this);
			}
		}
	}
}
