/*
 * Handles a load-more request for the photo feed grid: onStart disables pulling and shows the
 * footer spinner, and the result re-enables pull-from-start and appends items on success.
 */
package com.valbelix.xueba.ui.photo;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class FragmentPhotoFeedLoadCallback implements ApiRequest.ResultCallback {

    final FragmentPhotoFeed fragment;

    FragmentPhotoFeedLoadCallback(FragmentPhotoFeed fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResult) obj);
    }

    @Override
    public void onStart() {
        fragment.pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
        fragment.footView.showLoading();
    }

    public void handleResult(ApiResult result) {
        fragment.pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Showing an empty message clears the spinner on every result; a failed load leaves the
        // footer blank and the list unchanged.
        fragment.footView.showMessage("");
        if (result.type == 0) {
            fragment.adapter.addItems((List) result.data);
        }
    }
}
