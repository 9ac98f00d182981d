/*
 * Shows FragmentTabDashboard full-screen under a title bar. Each onCreate, including recreation
 * after a configuration change, commits a new instance that replaces whatever occupies the content
 * container.
 */
package com.valbelix.xueba.ui.tools;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.study.FragmentTabDashboard;
import com.valbelix.xueba.view.TitleView;

public class ToolsActivity extends BaseFragmentActivity {
	private TitleView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_content);
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("更多工具");
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTabDashboard tab = new FragmentTabDashboard();
		fragmentManager.beginTransaction().replace(R.id.content,
				tab).commit();
	}
}
