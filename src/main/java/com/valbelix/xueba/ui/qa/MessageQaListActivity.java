/*
 * Opens the message-center Q&A screen. If no user is logged in it finishes at once. Otherwise it
 * applies the current theme, sets the title, places a FragmentMessageQuestionList in the content
 * container and calls UpdateDataService.startExpUpdate.
 */
package com.valbelix.xueba.ui.qa;

import android.os.Bundle;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.view.TitleView;

/**
 * 消息中心-问答
 */
public class MessageQaListActivity extends BaseFragmentActivity {
	private TitleView titleView;
	private User user = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.user = AccountManager.getInstance(this).getUser();
		if (user == null) {
			finish();
		} else {
			// The theme is set before setContentView so that the inflated views resolve the
			// theme's attributes.
			setTheme(ThemeManager.getInstance(this).getThemeResId());
			setContentView(R.layout.activity_fragment_content);

			titleView = (TitleView) findViewById(R.id.title);
			titleView.setTitle(R.string.title_message_qa);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, new FragmentMessageQuestionList())
					.commit();

			UpdateDataService.startExpUpdate(this);
		}
	}
}
