/*
 * Shows the photo feed of the user passed as the extra_user parcelable and closes at once when
 * that extra is absent. If the user's uid equals the logged-in account's uid, the title reads as
 * the own album and the camera button is shown. For anyone else, the title is the nickname and the
 * button is hidden. The feed fragment receives the uid as a string argument. The camera button
 * checks the session before opening the picker, and tapping the title asks the feed fragment to
 * refresh via TabListener.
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
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BasePickImageActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.view.TitleView;

public class PhotoFeedUserActivity extends BasePickImageActivity implements
		View.OnClickListener {

	private TitleView titleView;

	User user = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this extra there is no feed to show, so the early finish skips all view setup.
		user = getIntent().getParcelableExtra("extra_user");
		if (user == null) {
			finish();
			return;
		}
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_fragment_content);
		titleView = (TitleView) findViewById(R.id.title);

		// The logged-in account is null-checked below, and the comparison calls equals on that
		// account's uid.
		User _user = AccountManager.getInstance(this).getUser();

		if (_user != null && _user.uid.equals(user.uid)) {
			// 用户当前登录
			titleView.setTitle(R.string.title_photo_my_album);
			titleView.rightButton.setVisibility(View.VISIBLE);
			titleView.rightButton.setImageResource(R.drawable.ic_menu_camera);
		} else {
			// 查看某个用户
			titleView.setTitle(user.nickname);
			// Other users' albums offer no upload, so the camera button is hidden; its click
			// listener stays set but cannot be tapped.
			titleView.rightButton.setVisibility(View.GONE);
		}

		titleView.titleText.setOnClickListener(this);
		titleView.setOnRightClickListener(this);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		if (user != null) {
			// The uid is sent as text under extra_uid; the feed fragment uses it to pick whose
			// photos to load.
			args.putString("extra_uid", String.valueOf(user.uid));
		}
		FragmentPhotoFeed fragmentFeedPhoto = new FragmentPhotoFeed();
		fragmentFeedPhoto.setArguments(args);
		fragmentManager.beginTransaction()
				.replace(R.id.content, fragmentFeedPhoto).commit();
		initTitleBar();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right:
			if (!AccountManager.getInstance(this).isSessionValid()) {
				DialogUtils.showLoginHint(this);
			} else {
				showAddImageDialog();
			}
			break;
		case R.id.title_txt:
			// Finds the fragment currently in the content container so that tapping the title can
			// refresh it.
			Fragment fragment = getSupportFragmentManager().findFragmentById(
					R.id.content);
			if (fragment != null
					&& fragment instanceof FragmentSwitcher.TabListener) {
				((FragmentSwitcher.TabListener) fragment).onTabChanged();
			}
			break;
		}
	}

	@Override
	protected void onImagePicked(Uri uri) {
		if (uri == null) {
			return;
		}
		Intent intent = new Intent(this, AddPhotoActivity.class);
		intent.putExtra("extra_photo_uri", uri.toString());
		startActivity(intent);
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
		// Binds only the title bar background to the title_background_color theme attribute.
		themeApplier = new ThemeBuilder(this)
		.backgroundColor(R.id.title, R.attr.title_background_color)
		.build();
	}

}
