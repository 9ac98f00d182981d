/*
 * Builds the "Me" tab view once. It wires six entry rows to one click handler that maps the
 * clicked id to an activity. It also sets the night-mode switch from ThemeManager and hands later
 * changes to ProfileNightModeListener. It binds the page background and name colour to theme
 * attributes. Each resume reloads the name and avatar from AccountManager.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.profile.MyFavorActivity;
import com.valbelix.xueba.ui.profile.MyProfileActivity;
import com.valbelix.xueba.ui.profile.MyPublishActivity;
import com.valbelix.xueba.ui.profile.MyStyleActivity;
import com.valbelix.xueba.ui.profile.RankActivity;
import com.valbelix.xueba.ui.profile.SettingActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.view.SwitchButton;

/**
 * "Me" tab: the user's avatar and name, the night-mode switch, and the entries to the user's
 * profile, favourites, publications, style, rank and settings.
 */
public class FragmentTabProfile extends FragmentBaseNightMode implements View.OnClickListener {

	/**
	 * Set in onCreate from getActivity(), so it is null before that; it serves as the context for
	 * ThemeManager, AccountManager and the intents.
	 */
	protected Activity mActivity;
	protected View rootView;
	protected ImageView avatarView;
	protected TextView nameText;
	protected SwitchButton nightModeSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated only once per fragment instance; later calls reuse the same views, listeners
		// and theme bindings.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tab_profile, container, false);
			avatarView = (ImageView) rootView.findViewById(R.id.profile_avatar);
			nameText = (TextView) rootView.findViewById(R.id.profile_name);
			nightModeSwitch = (SwitchButton) rootView.findViewById(R.id.profile_night_mode_switch);
			// The state is restored before ProfileNightModeListener is attached, so setting it
			// here cannot reach that listener.
			nightModeSwitch.setChecked(ThemeManager.getInstance(mActivity).isNightMode(), false);
			nightModeSwitch.setOnCheckedChangeListener(new ProfileNightModeListener(this));
			// Every id here goes through onClick. A new entry needs its own case there, or it
			// opens SettingActivity.
			int[] entries = {R.id.profile_user, R.id.profile_favor, R.id.profile_publish,
					R.id.profile_style, R.id.profile_rank, R.id.profile_setting};
			for (int id : entries) {
				rootView.findViewById(id).setOnClickListener(this);
			}
			ThemeAttrBinder rootBinder = new ThemeAttrBinder((ViewGroup) rootView);
			rootBinder.backgroundColor(R.id.root, R.attr.page_background_color);
			rootBinder.textColor(R.id.profile_name, R.attr.item_text_color);
			themeApplier = new ThemeBuilder(this).addSetter(rootBinder).build();
		}
		// A reused view may still sit in the previous container, and Android will not add a view
		// that has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		User user = AccountManager.getInstance(mActivity).getUser();
		// When getUser returns null, the name and avatar are left as they were.
		if (user != null) {
			nameText.setText(user.nickname);
			ImageLoaderUtil.displayImage(user.avatar, avatarView);
		}
	}

	@Override
	public void onClick(View v) {
		Class<?> target;
		switch (v.getId()) {
			case R.id.profile_user:
				target = MyProfileActivity.class;
				break;
			case R.id.profile_favor:
				target = MyFavorActivity.class;
				break;
			case R.id.profile_publish:
				target = MyPublishActivity.class;
				break;
			case R.id.profile_style:
				target = MyStyleActivity.class;
				break;
			case R.id.profile_rank:
				target = RankActivity.class;
				break;
			// profile_setting has no case of its own and lands here, as does any other id.
			default:
				target = SettingActivity.class;
				break;
		}
		startActivity(new Intent(mActivity, target));
	}
}
