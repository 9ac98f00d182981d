/*
 * API callback for reloading sub-comments. It calls j() on the refresh view for every result. On
 * success, it rebinds the parent comment and replaces the list contents.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.SubComment;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class RefreshCommentsCallback implements ApiRequest.ResultCallback {
    final SubCommentListActivity activity;

    RefreshCommentsCallback(SubCommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResult(Object result) {
        handleCommentsLoaded((ApiResult) result);
    }

        public void handleCommentsLoaded(ApiResult ret) {
        // This call comes before the type check, so it runs whatever the result.
        activity.refreshListView.j();
        if (ret.type == 0) {
            activity.bindComment();
            // Unlike loading more, this replaces the items with ret.data instead of appending to
            // them.
            activity.adapter.refresh((List<SubComment>) ret.data);
        } else if (ret.type == 1) {
                    ToastHelper.show(activity, R.string.http_request_failed);
        }
    }
}
