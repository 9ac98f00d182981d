/*
 * API callback for loading the next page of sub-comments. While loading, pull-to-refresh is
 * disabled and the footer shows loading. Afterwards both are restored and, on success, the page is
 * appended.
 */
package com.valbelix.xueba.ui.circle;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.SubComment;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class LoadMoreCommentsCallback implements ApiRequest.ResultCallback {
    final SubCommentListActivity activity;

    LoadMoreCommentsCallback(SubCommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // Disabling the mode prevents a pull refresh from starting while a page load is in flight.
        activity.refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        activity.footView.showLoading();
    }

    @Override
    public void onResult(Object result) {
        handleMoreCommentsLoaded((ApiResult) result);
    }

        public void handleMoreCommentsLoaded(ApiResult ret) {
        activity.refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        activity.footView.hideLoading();
        if (ret.type == 0) {
            // ret.data is cast unchecked to a SubComment list. Only type 0 appends; type 1 toasts
            // a failure, and other types do nothing more.
            activity.adapter.addItems((List<SubComment>) ret.data);
        } else if (ret.type == 1) {
                    ToastHelper.show(activity, R.string.http_request_failed);
        }
    }
}
