/*
 * Handles the report request for a comment. It shows the fragment's shared progress dialog when
 * the request starts, creating it on first use. On the result it dismisses that dialog and toasts
 * success for type 0 or the request-failed text for type 1.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class CommentReportCallback implements ApiRequest.ResultCallback {
	final FragmentCommentList commentList;

    CommentReportCallback(FragmentCommentList commentList) {
        this.commentList = commentList;
    }

    @Override
    public void onResult(Object result) {
    	handleReportResult((ApiResult) result);
    }
    
    @Override
    public void onStart() {
    	if(commentList.progressDialog == null)
    		commentList.progressDialog = new ProgressDialog(commentList.context);
    	commentList.progressDialog.setMessage(commentList.getString(R.string.circle_posting));
    	DialogUtils.showDialog(commentList.progressDialog);
    }
    
    public void handleReportResult(ApiResult result) {
		DialogUtils.dismissDialog(commentList.progressDialog);
		// Any other type closes the dialog without a toast.
		if(result.type == 0) {
			ToastHelper.show(commentList.context, "举报成功");
		}else if(result.type == 1) {
			ToastHelper.show(commentList.context, R.string.http_request_failed);
		}
	}
}
