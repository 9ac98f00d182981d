/*
 * Hands each refresh of RankingListActivity's pull-to-refresh list to the activity's
 * startRefreshTask. The refreshView argument is not used.
 */
package com.valbelix.xueba.ui.profile;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pulling RankingListActivity's list fetches the ranking again.
 */
class RefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
	final RankingListActivity activity;

	RefreshListener(RankingListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		activity.startRefreshTask();
	}
}
