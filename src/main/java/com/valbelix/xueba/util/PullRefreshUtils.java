package com.valbelix.xueba.util;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The settings the app's pull-to-refresh lists share.
 */
public class PullRefreshUtils {

	/**
	 * Pull down to refresh only, no overscroll, and the list stays scrollable while it refreshes.
	 */
	public static void configure(PullToRefreshListView listView) {
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setPullToRefreshOverScrollEnabled(false);
		listView.setScrollingWhileRefreshingEnabled(true);
	}
}
