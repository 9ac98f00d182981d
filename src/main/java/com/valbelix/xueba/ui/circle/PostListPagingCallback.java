/*
 * Loads further pages for the post list fragment. onStart disables pull-to-refresh and shows the
 * footer spinner. handleResponse restores the mode, hides the spinner if the footer exists, and
 * then appends the type 0 posts.
 */
package com.valbelix.xueba.ui.circle;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class PostListPagingCallback implements ApiRequest.ResultCallback {

    final FragmentPostList owner;

    PostListPagingCallback(FragmentPostList owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object data) {
        handleResponse((ApiResult) data);
    }

    @Override
    public void onStart() {
        owner.pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        owner.footView.showLoading();
    }

    public void handleResponse(ApiResult result) {
        owner.pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        if (owner.footView != null)
            owner.footView.hideLoading();
        if (result.type == 0) {
            List posts = (List) result.data;
            owner.adapter.addItems(posts);
            // The threshold here is 1, not the 0 used by the first-page load: a page of 0 or 1
            // posts clears hasMore, while 2 or more posts set it.
            if (posts.size() <= 1) {
                owner.hasMore = false;
            } else {
                owner.hasMore = true;
            }
        } else if (result.type == 1) {
            ToastHelper.show(owner.context, R.string.http_request_failed);
        }
    }
}
