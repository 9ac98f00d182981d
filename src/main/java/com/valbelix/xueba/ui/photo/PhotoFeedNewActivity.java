/*
 * Shows a three-tab photo feed (all, boys, girls), where each tab is a FragmentPhotoFeed managed
 * by a FragmentSwitcher inside real_tabcontent. TabTitleViewThree reports taps to onTabChanged,
 * which switches the fragment. When the tapped tab is already current, onTabChanged also asks the
 * fragment to refresh through TabListener. currentTab holds the last selected index. The camera
 * button requires a valid session, and a picked image is passed to AddPhotoActivity as a URI
 * string.
 */
package com.valbelix.xueba.ui.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BasePickImageActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.view.TabTitleView;
import com.valbelix.xueba.view.TabTitleViewThree;

public class PhotoFeedNewActivity extends BasePickImageActivity implements
		View.OnClickListener, TabTitleView.TabChangeListener {
	protected TabTitleViewThree tabTitle;
	protected FragmentSwitcher tabAdapter;
	/**
	 * Index of the tab selected before the latest tap; it starts at 0 to match the
	 * setCurrentTab(0) call in onCreate.
	 */
	public int currentTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_base_tab_three);

		tabTitle = (TabTitleViewThree) findViewById(R.id.title);
		tabTitle.tabText1.setText("全部");
		tabTitle.tabText2.setText("男生");
		tabTitle.tabText3.setText("女生");
		tabTitle.rightButton.setImageResource(R.drawable.ic_menu_camera);
		tabTitle.rightButton.setVisibility(View.VISIBLE);
		tabTitle.rightButton.setOnClickListener(this);
		tabTitle.setOnTabChangeListener(this);

		// The switcher has to exist before addTabs fills it and before the first tab is selected.
		tabAdapter = new FragmentSwitcher(this, getSupportFragmentManager(),
				R.id.real_tabcontent);
		addTabs();
		tabTitle.setCurrentTab(0);
		initTitleBar();
	}

	private void addTabs() {
		// Tab 0 gets null arguments, so its feed has no gender filter; tabs 1 and 2 pass gender as
		// the strings "1" and "2".
		tabAdapter.addTab(0, "tab1", FragmentPhotoFeed.class, null);
		Bundle bundle = new Bundle();
		bundle.putString("gender", String.valueOf(1));
		tabAdapter.addTab(1, "tab2", FragmentPhotoFeed.class, bundle);
		// A fresh Bundle is created instead of reusing the first one, so each tab keeps its own
		// arguments object.
		bundle = new Bundle();
		bundle.putString("gender", String.valueOf(2));
		tabAdapter.addTab(2, "tab3", FragmentPhotoFeed.class, bundle);
	}

	@Override
	public void onTabChanged(int position) {
		tabAdapter.setCurrentTabById(position);
		// currentTab still holds the previous index here. For example, tapping tab 2 while tab 2
		// is shown triggers a refresh, while tapping tab 1 from tab 2 only switches.
		if(currentTab == position) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.real_tabcontent);
			if(fragment != null && fragment instanceof FragmentSwitcher.TabListener) {
				((FragmentSwitcher.TabListener)fragment).onTabChanged();
			}
		}
		// Recorded after the comparison so that the next tap is compared against this selection.
		currentTab = position;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right:
			if (!AccountManager.getInstance(this).isSessionValid()) {
				DialogUtils.showLoginHint(this);
			} else {
				showAddImageDialog();
			}
			break;
		}
	}

	@Override
	protected void onImagePicked(Uri uri) {
		if (uri == null) {
			return;
		}
		Intent intent = new Intent(this, AddPhotoActivity.class);
		intent.putExtra("extra_photo_uri", uri.toString());
		startActivity(intent);
		overridePendingTransition(R.anim.activity_in_from_bottom,
				R.anim.activity_stay);
	}

	@Override
	protected void onImageRemoved() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initTitleBar() {
		// The binder wraps the tab title view and maps the title id to title_background_color; it
		// is then added to the theme builder as a setter.
		ThemeAttrBinder binder = new ThemeAttrBinder(tabTitle);
		binder.bind(R.id.title, R.attr.title_background_color);
		
		themeApplier = new ThemeBuilder(this)
		.addSetter(binder)
		.build();
	}
	
}
