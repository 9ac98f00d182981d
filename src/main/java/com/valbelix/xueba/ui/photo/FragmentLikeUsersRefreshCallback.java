/*
 * Handles a pull-to-refresh of the like-users list: each result ends the refresh animation, then
 * success replaces the adapter's items with the returned users and failure shows a toast.
 */
package com.valbelix.xueba.ui.photo;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class FragmentLikeUsersRefreshCallback implements ApiRequest.ResultCallback {

    final FragmentLikeUsers fragment;

    FragmentLikeUsersRefreshCallback(FragmentLikeUsers fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResult) obj);
    }

    /**
     * Nothing is done at start; unlike the load-more callback, the list mode is left unchanged.
     */
    @Override
    public void onStart() {
    }

    public void handleResult(ApiResult result) {
        fragment.pullToRefreshList.onRefreshComplete();
        // type 0: success, type 1: request failed
        if (result.type == 0) {
            fragment.adapter.refresh((List) result.data);
        } else if (result.type == 1) {
            ToastHelper.show(fragment.context, R.string.http_request_failed);
        }
    }
}
