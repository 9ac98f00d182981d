/*
 * Handles the delete request for a comment. Before the request it shows the fragment's progress
 * dialog, creating it on first use. On the result it dismisses that dialog and shows a toast for
 * result type 0 or 1. When it was built with a null comment, a type 0 result also finishes the
 * fragment's activity.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class CommentDeleteCallback implements ApiRequest.ResultCallback {
	final FragmentCommentList commentList;
	final Comment comment;

    CommentDeleteCallback(FragmentCommentList commentList, Comment comment) {
        this.commentList = commentList;
        this.comment = comment;
    }

    @Override
    public void onResult(Object result) {
    	handleDeleteResult((ApiResult) result);
    }
    
    @Override
    public void onStart() {
    	// The dialog lives on the fragment, so this callback and CommentReportCallback reuse one
    	// instance.
    	if(commentList.progressDialog == null)
    		commentList.progressDialog = new ProgressDialog(commentList.context);
    	commentList.progressDialog.setMessage(commentList.getString(R.string.circle_posting));
    	DialogUtils.showDialog(commentList.progressDialog);
    }
    
    public void handleDeleteResult(ApiResult result) {
		DialogUtils.dismissDialog(commentList.progressDialog);
		// Any other result type only closes the dialog.
		if(result.type == 0) {
			ToastHelper.show(commentList.context, "删除成功");
			if (comment == null)
				commentList.activity.finish();
		}else if(result.type == 1) {
			ToastHelper.show(commentList.context, R.string.http_request_failed);
		}
	}
}
