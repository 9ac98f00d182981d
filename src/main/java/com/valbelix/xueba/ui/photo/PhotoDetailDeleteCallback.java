/*
 * Handles the photo delete request for the detail view: success shows a toast and finishes the
 * activity hosting the view, and a failure only shows a toast.
 */
package com.valbelix.xueba.ui.photo;

import android.app.Activity;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.request.loader.ApiResult;

class PhotoDetailDeleteCallback implements ApiRequest.ResultCallback {

    final PhotoDetailView view;

    PhotoDetailDeleteCallback(PhotoDetailView view) {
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
        if (result.type == 0) {
            // The cast requires view.context to be an Activity; result types other than 0 and 1 do
            // nothing.
            ToastHelper.show(view.context, "删除成功");
            ((Activity) view.context).finish();
        } else if (result.type == 1) {
            ToastHelper.show(view.context, "请求失败");
        }
    }
}
