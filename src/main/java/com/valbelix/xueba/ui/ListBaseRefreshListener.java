/*
 * Passes each pull-to-refresh event to refresh() on the FragmentPullToRefreshListBase it was built
 * with; the pulled view argument is not used.
 */
package com.valbelix.xueba.ui;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;

class ListBaseRefreshListener implements OnRefreshListener {
    
    final FragmentPullToRefreshListBase listFragment;
    
    ListBaseRefreshListener(FragmentPullToRefreshListBase base) {
        listFragment = base;
    }
    
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        listFragment.refresh();
    }

}
