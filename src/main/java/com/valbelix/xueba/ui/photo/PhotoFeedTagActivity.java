/*
 * Shows the photo feed for a single tag. readIntent fills tagId and tagName either from the link's
 * query or from extras, and onCreate then passes the id as a string argument to a
 * FragmentPhotoFeed and titles the screen with the name. applyTag can later replace the id and
 * name from a Tag and refresh the title. A picked image goes to AddPhotoActivity, together with a
 * name-only Tag when a name is known.
 */
package com.valbelix.xueba.ui.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.photo.Tag;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BasePickImageActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.view.TitleView;

import java.util.HashMap;
import java.util.Map;

/**
 * Feed for one tag. The tag comes from a valbelix link or from intent extras. Without a usable
 * id the screen closes.
 */
public class PhotoFeedTagActivity extends BasePickImageActivity implements
		View.OnClickListener {

	private TitleView titleView;

	/**
	 * -1 marks "no tag"; onCreate closes the screen while the id still has this value.
	 */
	int tagId = -1;
	String tagName;

	private void readIntent() {
		Intent intent = getIntent();
		// opened from a link: the tag comes in the query parameters
		if ("valbelix".equals(intent.getScheme())) {
			Uri uri = intent.getData();
			if (uri != null) {
				// This local String shadows the int field, which is why the assignments below use
				// this.tagId.
				String tagId = uri.getQueryParameter("tag_id");
				tagName = uri.getQueryParameter("tag_name");
				// When tag_id is missing, the field stays at -1 and the screen closes.
				if (tagId != null) {
					try {
						this.tagId = Integer.parseInt(tagId);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						// A non-numeric value such as "abc" resets the id to -1, which closes the
						// screen.
						this.tagId = -1;
					}
				}
			}
		} else {
			// A parcelable Tag takes priority over the separate id and name extras; when neither
			// is present, the id defaults to -1.
			Tag tag = intent.getParcelableExtra("extra_tag");
			if (tag == null) {
				tagId = intent.getIntExtra("extra_tag_id", -1);
				tagName = intent.getStringExtra("extra_tag_name");
			} else {
				tagId = tag.id;
				tagName = tag.name;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntent();
		// Finishing before setContentView means no views or fragment are ever built for a missing
		// tag.
		if (tagId == -1) {
			finish();
			return;
		}
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_fragment_content);
		titleView = (TitleView) findViewById(R.id.title);
		// An empty or null name leaves the layout's default title in place.
		if (!TextUtils.isEmpty(tagName)) {
			titleView.setTitle(tagName);
		}

		titleView.rightButton.setVisibility(View.VISIBLE);
		titleView.rightButton.setImageResource(R.drawable.ic_menu_camera);
		titleView.titleText.setOnClickListener(this);
		titleView.setOnRightClickListener(this);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		// The fragment receives the id as text, so for example 42 becomes "42".
		args.putString("extra_tag_id", String.valueOf(tagId));
		FragmentPhotoFeed fragmentFeedPhoto = new FragmentPhotoFeed();
		fragmentFeedPhoto.setArguments(args);
		fragmentManager.beginTransaction()
				.replace(R.id.content, fragmentFeedPhoto).commit();
		initTitleBar();
		// The event is logged only when the screen opened with a known tag name.
		if (tagName != null) {
			Map<String, String> map = new HashMap<String, String>(1);
			map.put("tag", tagName);
			Analytics.onEvent(this, "click_photo_tag");
		}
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
		// The Tag handed on carries only the name; the id is not copied into it.
		if (!TextUtils.isEmpty(tagName)) {
			Tag tag = new Tag();
			tag.name = tagName;
			intent.putExtra("extra_tag", tag);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.activity_in_from_bottom,
				R.anim.activity_stay);
	}

	@Override
	protected void onImageRemoved() {
	}

	public void applyTag(final Tag tag) {
		if (tag != null) {
			// onCreate already logs the event when a name came with the intent, so here it is
			// logged only while no name is known yet.
			if(tagName == null) {
				Map<String, String> map = new HashMap<String, String>(1);
				map.put("tag", tag.name);
				Analytics.onEvent(this, "click_photo_tag");
			}
			tagId = tag.id;
			tagName = tag.name;
		}
		// The title is refreshed even for a null tag, using whatever name is current.
		if (!TextUtils.isEmpty(tagName)) {
			titleView.setTitle(tagName);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initTitleBar() {
		// Binds both the title bar and the root view backgrounds to their theme colour attributes.
		themeApplier = new ThemeBuilder(this)
		.backgroundColor(R.id.title, R.attr.title_background_color)
		.backgroundColor(R.id.root, R.attr.page_background_color)
		.build();
	}

}
