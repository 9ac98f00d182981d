package com.valbelix.xueba.ui.circle;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class PostListActivityLoadCallback implements ApiRequest.ResultCallback {

    final PostListActivity owner;

    PostListActivityLoadCallback(PostListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object data) {
        handleResponse((ApiResult) data);
    }

    @Override
    public void onStart() {
    }

    public void handleResponse(ApiResult result) {
        owner.refreshListView.j();
        if (result.type == 0) {
            // The loading view is hidden only on success. On failure it stays visible.
            owner.footView.hideLoading();
            final List posts = (List) result.data;
            // The refresh also passes the ads and the header count to the adapter.
            owner.adapter.refresh(posts, owner.adList, owner.headerCount);
            // the refresh brought the circle's own details (sign-in state, admins): show them
            owner.updateHeader();
        } else if (result.type == 1) {
            ToastHelper.show(owner.context, R.string.http_request_failed);
        }
    }
}
