/*
 * Handles the result of a report request from the photo detail view by showing a success or
 * failure toast in the view's context.
 */
package com.valbelix.xueba.ui.photo;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.request.loader.ApiResult;

class PhotoDetailReportCallback implements ApiRequest.ResultCallback {

    final PhotoDetailView view;

    PhotoDetailReportCallback(PhotoDetailView view) {
        this.view = view;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResult) obj);
    }

    @Override
    public void onStart() {
    }

    public void handleResult(ApiResult result) {
        // Other result types show nothing, and the view itself is not changed in any case.
        if (result.type == 0) {
            ToastHelper.show(view.context, "举报成功");
        } else if (result.type == 1) {
            ToastHelper.show(view.context, "请求失败");
        }
    }
}
