/*
 * Top-bar click listener that opens the favorites screen from the content activity and then
 * records a click_favor_topbar analytics event for the tap.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.view.View;

import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.ui.knowledge.FavorDataActivity;

class FragmentFavorClickListener implements View.OnClickListener {
	private final FragmentContentActivity activity;
	
	FragmentFavorClickListener(FragmentContentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, FavorDataActivity.class);
		activity.startActivity(intent);
		Analytics.onEvent(activity, "click_favor_topbar");
	}
	
}
