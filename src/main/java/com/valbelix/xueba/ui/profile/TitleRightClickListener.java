package com.valbelix.xueba.ui.profile;

import android.view.View;

/**
 * The title's right button on RankingListActivity: opens the ranking rules page.
 */
class TitleRightClickListener implements View.OnClickListener {
	final RankingListActivity activity;

	TitleRightClickListener(RankingListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openRankingRules();
	}
}
