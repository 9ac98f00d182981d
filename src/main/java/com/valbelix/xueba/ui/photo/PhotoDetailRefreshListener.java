/*
 * Pull-to-refresh listener that passes every pull on the detail view to its refresh method with
 * the argument true.
 */
package com.valbelix.xueba.ui.photo;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PhotoDetailRefreshListener implements PullToRefreshBase.OnRefreshListener {

    final PhotoDetailView view;

    PhotoDetailRefreshListener(PhotoDetailView view) {
        this.view = view;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        view.refresh(true);
    }

}
