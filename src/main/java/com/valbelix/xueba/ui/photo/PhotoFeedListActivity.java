/*
 * Hosts a FragmentPhoto in the shared fragment-content layout and hides that layout's title bar,
 * so the fragment supplies all visible content.
 */
package com.valbelix.xueba.ui.photo;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.view.TitleView;

/**
 * 照片列表
 *
 */
public class PhotoFeedListActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be applied before setContentView for the inflated views to use it.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_fragment_content);
        
        TitleView titleView = (TitleView) findViewById(R.id.title);
        // GONE removes the title bar from the layout entirely instead of leaving empty space.
        titleView.setVisibility(View.GONE);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentPhoto fragmentList = new FragmentPhoto();
        fragmentManager.beginTransaction().replace(R.id.content, fragmentList).commit();
	}

}
