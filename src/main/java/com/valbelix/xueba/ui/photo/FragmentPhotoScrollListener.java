/*
 * Scroll listener that asks the photo fragment to load more once scrolling stops with the end of
 * the list in view.
 */
package com.valbelix.xueba.ui.photo;

import android.widget.AbsListView;

class FragmentPhotoScrollListener implements AbsListView.OnScrollListener {

    final FragmentPhoto fragment;

    FragmentPhotoScrollListener(FragmentPhoto fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example: 20 adapter items, first visible position 12 and 7 child views give 12 + 7 = 19
        // >= 20 - 1, so loadMore runs.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && fragment.listView.getFirstVisiblePosition() + fragment.listView.getChildCount() >= fragment.listView.getAdapter().getCount() - 1) {
            fragment.loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
}
