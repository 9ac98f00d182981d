/*
 * Opens ImageBrowserActivity for the avatar of the ranking row this listener was built with,
 * passing that row's large and tiny image URLs.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Intent;
import android.view.View;

import com.valbelix.xueba.ui.ImageBrowserActivity;

/**
 * A tap on a ranking row's avatar shows that avatar large.
 */
class RankingItemClickListener implements View.OnClickListener {
	final RankingListActivity.RankingAdapter adapter;
	final RankingListActivity.RankingItem item;

	RankingItemClickListener(RankingListActivity.RankingAdapter adapter, RankingListActivity.RankingItem item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(v.getContext(), ImageBrowserActivity.class);
		// Both URLs come from the item captured when the listener was built, not from the tapped
		// view.
		intent.putExtra("extra_url_large", item.avatar);
		intent.putExtra("extra_url_tiny", item.avatarTiny);
		v.getContext().startActivity(intent);
	}
}
