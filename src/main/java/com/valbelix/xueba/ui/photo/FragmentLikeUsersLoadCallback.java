/*
 * Handles a load-more request for the like-users list: onStart locks the pull-to-refresh list and
 * shows the footer spinner, and the result restores pull-from-start mode, hides the spinner and
 * either appends the returned users or shows a failure toast.
 */
package com.valbelix.xueba.ui.photo;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class FragmentLikeUsersLoadCallback implements ApiRequest.ResultCallback {

    final FragmentLikeUsers fragment;

    FragmentLikeUsersLoadCallback(FragmentLikeUsers fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResult) obj);
    }

    @Override
    public void onStart() {
        // Pulling is disabled while a page loads, so a pull-to-refresh cannot start on top of it.
        fragment.pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        fragment.footView.showLoading();
    }

    public void handleResult(ApiResult result) {
        // Restored before the type is checked, so the list is unlocked on every result, failures
        // included.
        fragment.pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        fragment.footView.hideLoading();
        // type 0: success, type 1: request failed
        if (result.type == 0) {
            fragment.adapter.addItems((List) result.data);
        } else if (result.type == 1) {
            ToastHelper.show(fragment.context, R.string.http_request_failed);
        }
    }
}
