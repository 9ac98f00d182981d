/*
 * Shows the signed-in user's own posts, questions and answers as three tabs sharing one fragment
 * container. Each tab's fragment receives the user's uid plus a mode or type number. Tapping a tab
 * title switches the container through FragmentSwitcher by the index the tab was added with. With
 * no signed-in user the screen closes before any view is set up.
 */
package com.valbelix.xueba.ui.profile;

import android.os.Bundle;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.circle.FragmentPostList;
import com.valbelix.xueba.ui.qa.FragmentQuestionsList;
import com.valbelix.xueba.view.TabTitleView;
import com.valbelix.xueba.view.TabTitleViewThree;

public class MyPublishActivity extends BaseFragmentActivity implements TabTitleView.TabChangeListener {
	protected TabTitleViewThree tabTitleView;
	private FragmentSwitcher tabAdapter;
	protected User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = AccountManager.getInstance(this).getUser();
		if (user == null) {
			finish();
			return;
		}
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_base_tab_three);
		tabTitleView = (TabTitleViewThree) findViewById(R.id.title);
		tabTitleView.tabText1.setText("话题");
		tabTitleView.tabText2.setText("问题");
		tabTitleView.tabText3.setText("回答");
		tabTitleView.setOnTabChangeListener(this);

		tabAdapter = new FragmentSwitcher(this, getSupportFragmentManager(), R.id.real_tabcontent);
		addTabs();
		// Selects the first tab once all three are registered.
		tabTitleView.setCurrentTab(0);
		initTheme();
	}

	private void addTabs() {
		Bundle bundle = new Bundle();
		bundle.putString("extra_uid", user.uid);
		// Post list in mode 2; the two question-list tabs differ only in extra_type, 1 and 3.
		bundle.putInt("extra_post_mode", 2);
		tabAdapter.addTab(0, "tab1", FragmentPostList.class, bundle);

		bundle = new Bundle();
		bundle.putString("extra_uid", user.uid);
		bundle.putInt("extra_type", 1);
		tabAdapter.addTab(1, "tab2", FragmentQuestionsList.class, bundle);

		bundle = new Bundle();
		bundle.putString("extra_uid", user.uid);
		bundle.putInt("extra_type", 3);
		tabAdapter.addTab(2, "tab3", FragmentQuestionsList.class, bundle);
	}

	@Override
	public void onTabChanged(int index) {
		// The tab index matches the id given to addTab, 0 to 2.
		tabAdapter.setCurrentTabById(index);
	}

	private void initTheme() {
		themeApplier = new ThemeBuilder(this)
				.backgroundColor(R.id.title, R.attr.title_background_color)
				.build();
	}
}
