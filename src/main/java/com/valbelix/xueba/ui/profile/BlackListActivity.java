/*
 * Shows a blacklist screen by hosting a FragmentFollower, created with "mode" set to 3, under a
 * title. It then gives the title bar its themed background color.
 */
package com.valbelix.xueba.ui.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.user.FragmentFollower;
import com.valbelix.xueba.view.TitleView;

public class BlackListActivity extends BaseFragmentActivity {
	
	private TitleView titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_fragment_content);
		
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("黑名单");
		
		FragmentManager fm = getSupportFragmentManager();
		Bundle args = new Bundle();
		// The value is only passed through here; FragmentFollower reads it from its arguments.
		args.putInt("mode", 3);
		FragmentFollower fragment = new FragmentFollower();
		fragment.setArguments(args);
		// replace runs on every onCreate, so after recreation a new fragment takes the place of
		// any restored one.
		fm.beginTransaction().replace(R.id.content, fragment).commit();
		applyTitleTint();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	private void applyTitleTint() {
		// Built after setContentView because it refers to R.id.title from the layout set above.
		themeApplier = new ThemeBuilder(this)
			.backgroundColor(R.id.title, R.attr.title_background_color)
			.build();
	}
	
}
