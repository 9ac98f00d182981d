/*
 * Routes a pull-to-refresh gesture on the post list to PostListActivity.refresh. The refresh view
 * passed in is not used.
 */
package com.valbelix.xueba.ui.circle;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PostListRefreshListener implements PullToRefreshBase.OnRefreshListener {

    final PostListActivity owner;

    PostListRefreshListener(PostListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        owner.refresh();
    }
}
