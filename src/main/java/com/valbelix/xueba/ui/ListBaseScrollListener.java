/*
 * Watches the base fragment's list. When scrolling stops near the adapter's end, it calls the
 * fragment's onLoadFinished(); per-frame onScroll callbacks are ignored.
 */
package com.valbelix.xueba.ui;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

class ListBaseScrollListener implements OnScrollListener {
    
    final FragmentPullToRefreshListBase listFragment;
    
    ListBaseScrollListener(FragmentPullToRefreshListBase base) {
        listFragment = base;
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // For example, a first visible position of 0 with 5 children and an adapter count of 6
            // gives 5 >= 5, so the call is made while one row is still below the screen.
            if (listFragment.listView.getFirstVisiblePosition() + 
                    listFragment.listView.getChildCount() >= listFragment.listView.getAdapter().getCount() - 1) {
                listFragment.onLoadFinished();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

}
