/*
 * Callback for loading the next page of comments onto the end of the fragment's list. onStart
 * turns off pull-to-refresh and shows the footer spinner. handleResult turns both back, then
 * appends the page or shows a failure toast.
 */
package com.valbelix.xueba.ui.circle;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class CommentLoadListener implements ApiRequest.ResultCallback<ApiResult> {

	final FragmentCommentList fragment;

	CommentLoadListener(FragmentCommentList frag) {
		fragment = frag;
	}

	@Override
	public void onStart() {
		// DISABLED turns off the pull gesture, so no refresh can start while this page is still
		// loading.
		fragment.pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
		fragment.footView.showLoading();
	}

	@Override
	public void handleResult(ApiResult result) {
		fragment.pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		fragment.footView.hideLoading();
		// Type 0 appends even an empty list. Type 1 only shows a toast. Any other type changes
		// nothing beyond restoring the pull mode and footer.
		if (result.type == 0) {
			List<Comment> commentList = (List<Comment>) result.data;

			fragment.activity.spareIndex = fragment.getFirstFloor(commentList);
			fragment.adapter.addItems(commentList);
		} else if (result.type == 1) {
			ToastHelper.show(fragment.context, R.string.http_request_failed);
		}
	}

}
