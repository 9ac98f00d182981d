/*
 * Shows the recommended photo feed by placing one FragmentPhotoFeed, with the boolean argument
 * "recommend" set to true, in the content container. The camera button in the title checks the
 * session first: a logged-out user gets the login hint, and otherwise the base class image dialog
 * opens. A picked image reaches onImagePicked and is sent on to AddPhotoActivity as a URI string.
 * Tapping the title text asks the hosted fragment to refresh when it implements
 * FragmentSwitcher.TabListener.
 */
package com.valbelix.xueba.ui.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BasePickImageActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.view.TitleView;

public class PhotoFeedHotActivity extends BasePickImageActivity implements
		View.OnClickListener {
	private TitleView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that the inflated views pick up its
		// attributes.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_fragment_content);
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle("热门照片");
        
        titleView.rightButton.setVisibility(View.VISIBLE);
        titleView.rightButton.setImageResource(R.drawable.ic_menu_camera);
        titleView.titleText.setOnClickListener(this);
        titleView.setOnRightClickListener(this);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putBoolean("recommend", true);
        FragmentPhotoFeed fragmentFeedPhoto = new FragmentPhotoFeed();
	    fragmentFeedPhoto.setArguments(args);
        fragmentManager.beginTransaction().replace(R.id.content, fragmentFeedPhoto).commit();
		initTitleBar();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_right:
			if(!AccountManager.getInstance(this).isSessionValid()) {
				DialogUtils.showLoginHint(this);
			} else {
				showAddImageDialog();
			}
			break;
		case R.id.title_txt:
			// Looks up whichever fragment currently fills the content container; only a
			// TabListener fragment is told to refresh.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
			if(fragment != null && fragment instanceof FragmentSwitcher.TabListener) {
				((FragmentSwitcher.TabListener)fragment).onTabChanged();
			}
			break;
		}
	}

	@Override
	protected void onImagePicked(Uri uri) {
		// A null URI means no image was chosen, so no screen is opened.
		if (uri == null) {
			return;
		}
		Intent intent = new Intent(this, AddPhotoActivity.class);
		intent.putExtra("extra_photo_uri", uri.toString());
		startActivity(intent);
		// The new screen slides in from the bottom while this one stays in place.
		overridePendingTransition(R.anim.activity_in_from_bottom,
				R.anim.activity_stay);
	}

	@Override
	protected void onImageRemoved() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initTitleBar() {
		// themeApplier is inherited; this builder binds the title view's background to the
		// title_background_color theme attribute.
		themeApplier = new ThemeBuilder(this)
		.backgroundColor(R.id.title, R.attr.title_background_color)
		.build();
	}

}
