/*
 * Handles a load-more request for the photo fragment: onStart disables pulling and shows the
 * footer spinner; the result re-enables pull-from-start, hides the spinner and, on success,
 * appends the returned items to the tag adapter.
 */
package com.valbelix.xueba.ui.photo;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class FragmentPhotoLoadCallback implements ApiRequest.ResultCallback {

    final FragmentPhoto fragment;

    FragmentPhotoLoadCallback(FragmentPhoto fragment) {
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
        fragment.footView.hideLoading();
        // Non-zero result types leave the list as it is and show no message.
        if (result.type == 0) {
            fragment.tagAdapter.addItems((List) result.data);
        }
    }
}
