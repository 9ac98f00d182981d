/*
 * Applies a choice from the sex option dialog by updating the user, saving it locally, refreshing
 * the label and logging an analytics event.
 */
package com.valbelix.xueba.ui.profile;

import android.content.DialogInterface;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.adapter.OptionListAdapter;

import java.util.HashMap;

class MyProfileSexClickListener implements DialogInterface.OnClickListener {
	final MyProfileActivity activity;
	final OptionListAdapter adapter;
	
	MyProfileSexClickListener(MyProfileActivity activity, OptionListAdapter adapter){
		this.activity = activity;
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes the adapter; the item's value must be a non-null Integer, or the cast or
		// the unboxing below throws.
		OptionListAdapter.OptionItem sex = (OptionListAdapter.OptionItem) adapter.getItem(which);
		// Flags the profile as changed locally by setting the boolean preference "user_update" to
		// true.
		PreferenceHelper.getInstance(activity).putBoolean("user_update", true);
		activity.user.sex = (Integer) sex.value;
		activity.user.saveLocally(activity);
		// The label is read back from the user, so the view and the logged event show the same
		// text.
		activity.sexView.setText(activity.user.getSexLabel());
		HashMap<String, String> eventData = new HashMap<String, String>();
		eventData.put("sex", activity.user.getSexLabel());
		Analytics.logEvent(activity, "profile_select_sex", eventData);
	}

}
