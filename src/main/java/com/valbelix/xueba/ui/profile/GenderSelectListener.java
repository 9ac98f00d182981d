/*
 * Applies the sex chosen in ProfileActivity's option dialog. The tapped index picks an
 * OptionListAdapter item, and that item's value becomes user.sex. The user is then saved locally,
 * flagged for upload, shown in sexView, and reported to analytics.
 */
package com.valbelix.xueba.ui.profile;

import android.content.DialogInterface;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.adapter.OptionListAdapter;

import java.util.HashMap;

/**
 * Saves the sex picked in ProfileActivity's dialog and flags the profile for upload.
 */
class GenderSelectListener implements DialogInterface.OnClickListener {
	final ProfileActivity activity;
	final OptionListAdapter adapter;

	GenderSelectListener(ProfileActivity activity, OptionListAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		OptionListAdapter.OptionItem sex = (OptionListAdapter.OptionItem) adapter.getItem(which);
		// The item's value must hold an Integer, or this cast throws.
		activity.user.sex = (Integer) sex.value;
		activity.user.saveLocally(activity);
		PreferenceHelper.getInstance(activity).putBoolean("user_update", true);
		activity.sexView.setText(activity.user.getSexLabel());
		// The analytics event carries the sex's label, not its number.
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("sex", activity.user.getSexLabel());
		Analytics.onEvent(activity, "profile_select_sex", values);
	}
}
