package com.valbelix.xueba.ui.profile;

/**
 * Posted once from RankingListActivity.onCreate: shows the pull-to-refresh header, whose
 * listener starts the ranking fetch.
 */
class RankingDelayedRunnable implements Runnable {
	final RankingListActivity activity;

	RankingDelayedRunnable(RankingListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.refreshListView.setRefreshing();
	}
}
