/*
 * Screen listing one user's questions: it reads the User from the launching intent, then hosts a
 * FragmentQuestionsList given that user's uid and a type of 2, and applies theme colours to the
 * root and title.
 */
package com.valbelix.xueba.ui.user;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.qa.FragmentQuestionsList;
import com.valbelix.xueba.view.TitleView;

public class UserQuestionActivity extends BaseFragmentActivity {
	private TitleView titleView;
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getIntent().getParcelableExtra("extra_user");
		if(user == null){
			// Without a user there is no uid for the fragment, so the screen closes; the return
			// skips all remaining setup.
			finish();
			return;
		}
		
		// The theme is set before setContentView so the inflated layout resolves its theme
		// attributes.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_fragment_content);
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("问题");
		
		FragmentManager fm = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putString("extra_uid", user.uid);
		args.putInt("extra_type", 2);
		
		FragmentQuestionsList fragment = new FragmentQuestionsList();
		fragment.setArguments(args);
		
		fm.beginTransaction().replace(R.id.content, fragment).commit();
		
		applyThemeAttrs();
	}

	private void applyThemeAttrs() {
		themeApplier = new ThemeBuilder(this)
				 .backgroundColor(R.id.root, R.attr.page_background_color)
				 .backgroundColor(R.id.title, R.attr.title_background_color)
				 .build();
	}
	
}
