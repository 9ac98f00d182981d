/*
 * Calls loadMore on the activity when scrolling stops near the end of the list. onScroll does
 * nothing.
 */
package com.valbelix.xueba.ui.circle;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

class PostListScrollListener implements OnScrollListener {

    final PostListActivity owner;

    PostListScrollListener(PostListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // Example: 10 first visible plus 8 children gives 18. With 19 adapter items the bound
            // is 18, so 18 >= 18 and loadMore runs. With 20 items the bound is 19 and it does not
            // run.
            if (owner.listView.getFirstVisiblePosition()
                    + owner.listView.getChildCount() >= owner.listView
                    .getAdapter().getCount() - 1) {
                owner.loadMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }
}
