/*
 * Scroll listener that asks the photo feed fragment to load the next page once scrolling stops
 * near the end of the grid.
 */
package com.valbelix.xueba.ui.photo;

import android.widget.AbsListView;

class FragmentPhotoFeedScrollListener implements AbsListView.OnScrollListener {

    final FragmentPhotoFeed fragment;

    FragmentPhotoFeedScrollListener(FragmentPhotoFeed fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example: with 20 items, stopping with position 18 or later visible triggers loadMore,
        // since 18 >= 20 - 2.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && fragment.gridView.getLastVisiblePosition() >= fragment.gridView.getAdapter()
                        .getCount() - 2) {
            fragment.loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
}
