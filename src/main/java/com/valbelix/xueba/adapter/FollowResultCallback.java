/*
 * Handles a FollowUserTask result: on type 0, flips the post author's following flag and redraws,
 * so the host row's follow label updates. A null result or any other type leaves the state
 * unchanged.
 */
package com.valbelix.xueba.adapter;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class FollowResultCallback implements ApiRequest.ResultCallback<ApiResult> {
	final CommentAdapter adapter;

	FollowResultCallback(CommentAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onResult(ApiResult data) {
		if(data != null && data.type == 0) {
			// The flag is toggled rather than set, which relies on requestAction allowing only one
			// request at a time.
			adapter.post.user.following = !adapter.post.user.following;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
	}
}
