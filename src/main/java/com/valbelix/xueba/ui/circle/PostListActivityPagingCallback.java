/*
 * Loads the next page of posts for PostListActivity. onStart disables pull-to-refresh and shows
 * the footer spinner. handleResponse undoes both for any result, then passes type 0 data to the
 * adapter's addItems or, on type 1, shows a toast.
 */
package com.valbelix.xueba.ui.circle;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class PostListActivityPagingCallback implements ApiRequest.ResultCallback {

    final PostListActivity owner;

    PostListActivityPagingCallback(PostListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object data) {
        handleResponse((ApiResult) data);
    }

    @Override
    public void onStart() {
        owner.refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        owner.footView.showLoading();
    }

    public void handleResponse(ApiResult result) {
        owner.refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        owner.footView.hideLoading();
        if (result.type == 0) {
            final List posts = (List) result.data;
            // Result types other than 0 and 1 change nothing beyond restoring the list mode and
            // the footer.
            owner.adapter.addItems(posts);
        } else if (result.type == 1) {
            ToastHelper.show(owner.context, R.string.http_request_failed);
        }
    }
}
