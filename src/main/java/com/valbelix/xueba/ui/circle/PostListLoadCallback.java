/*
 * Handles the first-page load of a post list fragment. On type 0 it refreshes the adapter with the
 * returned posts, sets hasMore from whether any posts came back, and changes the empty text for
 * modes 2 and 3.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class PostListLoadCallback implements ApiRequest.ResultCallback {

    final FragmentPostList owner;

    PostListLoadCallback(FragmentPostList owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object data) {
        handleResponse((ApiResult) data);
    }

    @Override
    public void onStart() {
    }

    public void handleResponse(ApiResult result) {
        owner.pullToRefreshList.j();
        if (result.type == 0) {
            List posts = (List) result.data;
            owner.adapter.refresh(posts);
            // For example, 0 posts clear hasMore, while 1 or more posts set it.
            if (posts.size() <= 0) {
                owner.hasMore = false;
            } else {
                owner.hasMore = true;
            }
            // modes 2 and 3 list the user's own posts
            if (owner.postMode == 2
                    || owner.postMode == 3) {
                owner.emptyView.setText(R.string.empty_text_my_post);
            }
        } else if (result.type == 1) {
            // On failure, hasMore and the empty text keep their previous values.
            ToastHelper.show(owner.context, R.string.http_request_failed);
        }
    }
}
