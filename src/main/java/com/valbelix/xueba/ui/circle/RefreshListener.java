/*
 * Pull-to-refresh listener that logs each refresh at error level and reloads the first page of the
 * SubCommentListActivity.
 */
package com.valbelix.xueba.ui.circle;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class RefreshListener implements PullToRefreshBase.OnRefreshListener {
    final SubCommentListActivity activity;

    RefreshListener(SubCommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        activity.logger.e("=======onRefresh=======");
        activity.loadFirstPage();
    }
}
