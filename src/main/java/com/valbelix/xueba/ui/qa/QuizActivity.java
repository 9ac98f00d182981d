/*
 * Opens the after-class practice page. It sets the title and places a FragmentWeb in the content
 * container, passing an authenticated URL for the "/tiku" path built by BaseApi.buildAuthUrl plus
 * the "extra_router" and "extra_quiz" flags.
 */
package com.valbelix.xueba.ui.qa;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.knowledge.FragmentWeb;
import com.valbelix.xueba.view.TitleView;

/**
 * 课后练习
 */
public class QuizActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_content);

		TitleView titleView =  ((TitleView) findViewById(R.id.title));
		titleView.setTitle(R.string.title_quiz);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentWeb web = new FragmentWeb();
		Bundle bundle = new Bundle();
		bundle.putString("extra_url", BaseApi.buildAuthUrl(this, "/tiku"));
		bundle.putBoolean("extra_router", true);
		bundle.putBoolean("extra_quiz", true);
		// The arguments are attached before the transaction is committed, so the fragment can read
		// them when it is created.
		web.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.content, web).commit();

	}
}
