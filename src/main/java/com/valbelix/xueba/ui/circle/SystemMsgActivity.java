/*
 * Shows the system notice screen. It applies the current theme before inflating the
 * fragment-container layout, sets the title, and places a new FragmentMessageSysList into
 * R.id.content.
 */
package com.valbelix.xueba.ui.circle;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.view.TitleView;

public class SystemMsgActivity extends BaseFragmentActivity {

	private TitleView titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_fragment_content);
		
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("系统通知");
		FragmentManager fm = getSupportFragmentManager();
		FragmentMessageSysList fragment = new FragmentMessageSysList();
		fm.beginTransaction().replace(R.id.content, fragment).commit();
	}
}
