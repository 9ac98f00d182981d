/*
 * Handles a refresh of the photo feed: every result ends the pull-to-refresh animation, and a
 * success replaces the adapter's items with the returned list.
 */
package com.valbelix.xueba.ui.photo;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class FragmentPhotoFeedNewCallback implements ApiRequest.ResultCallback {

    final FragmentPhotoFeed fragment;

    FragmentPhotoFeedNewCallback(FragmentPhotoFeed fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResult) obj);
    }

    @Override
    public void onStart() {
    }

    public void handleResult(ApiResult result) {
        fragment.pullListView.onRefreshComplete();
        if (result.type == 0) {
            // Attached only on success, so the list shows no empty placeholder before the first
            // result arrives; skipped when emptyView is null.
            if (fragment.emptyView != null)
                fragment.pullListView.setEmptyView(fragment.emptyView);
            fragment.adapter.refresh((List) result.data);
        }
    }
}
