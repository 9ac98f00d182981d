/*
 * Fills the forum list fragment after a load. Nothing happens at start. On a result the
 * pull-to-refresh list is called first, and then type 0 replaces the adapter's contents with the
 * returned list.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class ForumListLoadCallback implements ApiRequest.ResultCallback {

    final FragmentForumList owner;

    ForumListLoadCallback(FragmentForumList owner) {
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
        owner.pullToRefreshList.j();
        if (result.type == 0) {
            // result.data is cast to a raw List without any check.
            List forums = (List) result.data;
            owner.adapter.refresh(forums);
        } else if (result.type == 1) {
            // On type 1 the adapter keeps its old forums and only a toast is shown.
            ToastHelper.show(owner.context, R.string.http_request_failed);
        }
    }
}
