/*
 * Callback for loading a further page into FragmentFollower's list: while the request runs,
 * pull-to-refresh is disabled and the footer shows loading; on return the pull mode is restored
 * and new items are appended to the adapter.
 */
package com.valbelix.xueba.ui.user;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class FollowerListCallback implements ApiRequest.ResultCallback {
	final FragmentFollower follower;

	FollowerListCallback(FragmentFollower follower) {
		this.follower = follower;
	}

	@Override
	public void onStart() {
		follower.pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
		follower.footView.showLoading();
	}

	@Override
	public void onResult(Object result) {
		handleResult((ApiResult) result);
	}
	
	public void handleResult(ApiResult result){
		follower.pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		follower.footView.showMessage("没有更多啦~");
		if (result.type == 0) {
			List list = (List) result.data;
			// Fewer than 10 items ends paging: e.g. 7 items sets hasMore false, while 10 sets it
			// true.
			if(list.size() < 10){
				follower.hasMore = false;
			}else{
				follower.hasMore = true;
			}
			follower.adapter.addItems(list);
		} else if (result.type == 1) {
			ToastHelper.show(follower.context2, R.string.http_request_failed);
		}
	}
}
