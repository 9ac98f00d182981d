/*
 * Shows two ranking tabs, each a FragmentWeb loading an authenticated URL: tab 0 is the friends
 * list and tab 1 the global list. The optional "pointer" intent extra is read first and decides
 * both the global tab's path and which tab opens selected. Tab changes from TabTitleView are
 * forwarded to the FragmentSwitcher, and the title's right icon opens a help page in
 * WebViewActivity.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.knowledge.FragmentWeb;
import com.valbelix.xueba.view.TabTitleView;

public class RankActivity extends BaseFragmentActivity implements View.OnClickListener, TabTitleView.TabChangeListener {
	protected TabTitleView tabTitle;
	private FragmentSwitcher tabAdapter;
	
	private String pointer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_base_tab);
		
		// Must run before the branch below, which reads the field it sets.
		readPointer();
		
		tabTitle = (TabTitleView) findViewById(R.id.title);
		tabTitle.tabText1.setText(R.string.title_rank_friend);
		tabTitle.tabText2.setText(R.string.title_rank_quanqiu);
		tabTitle.setOnTabChangeListener(this);
		tabTitle.rightIcon.setImageResource(R.drawable.ic_menu_title_help);
		tabTitle.rightIcon.setVisibility(View.VISIBLE);
		tabTitle.rightIcon.setOnClickListener(this);
		
		tabAdapter = new FragmentSwitcher(this, getSupportFragmentManager(), R.id.real_tabcontent);
		// An empty or absent pointer gives the default global list with tab 0 selected; a value
		// other than the two below matches no branch, so no tabs are added.
		if (TextUtils.isEmpty(pointer)) {
			setupTabs(null);
			tabTitle.setCurrentTab(0);
		} else if ("adopt".equals(pointer)) {
			setupTabs("/ranklist/global?type=adopt");
			tabTitle.setCurrentTab(1);
		} else if ("elite_post".equals(pointer)) {
			setupTabs("/ranklist/global?type=elite_post");
			tabTitle.setCurrentTab(1);			
		}
	}
	
	private void readPointer() {
		Intent intent = getIntent();
		pointer = intent.getStringExtra("pointer");
	}
	
	/**
	 * The parameter shadows the pointer field and carries a path rather than the raw extra; null
	 * or empty keeps the default global path.
	 */
	private void setupTabs(String pointer) {
		Bundle bundle_1 = new Bundle();
		bundle_1.putString("extra_url", BaseApi.buildAuthUrl(this, "/ranklist/friends"));
		tabAdapter.addTab(0, "tab1", FragmentWeb.class, bundle_1);
		
		Bundle bundle_2 = new Bundle();
		if (TextUtils.isEmpty(pointer)) {
			bundle_2.putString("extra_url", BaseApi.buildAuthUrl(this, "/ranklist/global"));
		} else {
			bundle_2.putString("extra_url", BaseApi.buildAuthUrl(this, pointer));
		}
		tabAdapter.addTab(1, "tab2", FragmentWeb.class, bundle_2);
	}

	@Override
	public void onTabChanged(int tabid) {
		// Ids arrive as the indices 0 and 1 that setupTabs registered.
		tabAdapter.setCurrentTabById(tabid);
	}

	@Override
	public void onClick(View v) {
		// Uses buildUrl rather than buildAuthUrl; v is ignored because only the right icon is
		// registered with this listener.
		WebViewActivity.startWithoutOptions(this, BaseApi.buildUrl(this, "/page/ranklist"));
	}
}
