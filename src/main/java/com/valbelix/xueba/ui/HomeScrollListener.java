/*
 * Calls the home fragment's loadMore() when its list comes to rest near the end. Only scroll-state
 * changes are handled; onScroll is left empty.
 */
package com.valbelix.xueba.ui;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

class HomeScrollListener implements OnScrollListener {

    final FragmentTabHome homeFragment;
    
    HomeScrollListener(FragmentTabHome home) {
        homeFragment = home;
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // For example, a first visible position of 10 plus 8 child views gives 18. Against an
            // adapter count of 19, that meets 19 - 1 = 18, so loading starts while the last row is
            // still one below the screen.
            if (homeFragment.listView.getFirstVisiblePosition()
                    + homeFragment.listView.getChildCount() >= homeFragment.listView.getAdapter().getCount() - 1) {
                homeFragment.loadMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

}
