/*
 * Hosts a post-list fragment for one forum, passing the forum id and post mode from the launching
 * intent through as fragment arguments. The activity closes itself when no forum id arrives, and
 * only mode 1 gets a fixed title.
 */
package com.valbelix.xueba.ui.circle;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.view.TitleView;

public class CommonPostListActivity extends BaseFragmentActivity {
	protected TitleView titleView;
	protected int postMode, forumId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode defaults to 1 when the extra is missing, so a launch carrying only a forum id still
		// gets the fixed title set below.
		postMode = getIntent().getIntExtra("extra_post_mode", 1);
		forumId = getIntent().getIntExtra("extra_forum_id", -1);
		if(forumId == -1) {
			finish();
			return;
		}
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_fragment_content);
		titleView = (TitleView) findViewById(R.id.title);
		// createFragment reads forumId and postMode, so this transaction must come after both are
		// read from the intent.
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content, createFragment()).commit();
		if(postMode == 1) {
			titleView.setTitle("精华区");
		}
		applyTheme();
	}
	private void applyTheme() {
		themeApplier = new ThemeBuilder(this)
				.backgroundColor(R.id.title, R.attr.title_background_color)
				.backgroundColor(R.id.root, R.attr.page_background_color)
				.build();
	}
	public Fragment createFragment() {
		Fragment f = new FragmentPostList();
		Bundle args = new Bundle();
		args.putInt("extra_forum_id", forumId);
		args.putInt("extra_post_mode", postMode);
		f.setArguments(args);
		return f;
	}
}
