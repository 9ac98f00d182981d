/*
 * Callback for a full reload of FragmentFollower's list: on success the adapter's items are
 * replaced, the fragment's selectedFriends are applied to the new items and the empty text is
 * updated; on failure a toast shows.
 */
package com.valbelix.xueba.ui.user;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.FriendListAdapter;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class FollowerLoadCallback implements ApiRequest.ResultCallback {
	final FragmentFollower follower;

	FollowerLoadCallback(FragmentFollower follower) {
		this.follower = follower;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResult(Object result) {
		handleResult((ApiResult) result);
	}
	
	public void handleResult(ApiResult result){
		follower.pullToRefreshList.j();
		if (result.type == 0) {
			List list = (List) result.data;
			// Any non-empty result sets hasMore true, unlike the size-10 test used when appending.
			if(list.size() <= 0){
				follower.hasMore = false;
			}else{
				follower.hasMore = true;
			}
			follower.adapter.refresh(list);
			((FriendListAdapter) follower.adapter).setSelected(follower.selectedFriends);
			follower.updateEmptyText();
		} else if (result.type == 1) {
			ToastHelper.show(follower.context2, R.string.http_request_failed);
		}
	}
}
