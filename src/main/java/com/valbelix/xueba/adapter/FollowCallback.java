/*
 * Handles the result of a follow request. On a non-null result whose type is 0, it flips the
 * user's following flag, stores the returned Boolean as followMe and asks the owning adapter to
 * redraw. Any other result leaves the user unchanged.
 */
package com.valbelix.xueba.adapter;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;

class FollowCallback implements ApiRequest.ResultCallback {
    final PhotoFeedAdapter owner;
    final User user;

    FollowCallback(PhotoFeedAdapter owner, User user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResult(Object data) {
        onFollowResult((ApiResult)data);
    }

    public void onFollowResult(ApiResult result) {
        if (result != null && result.type == 0) {
            user.following = !user.following;
            user.followMe = (Boolean)result.data;
            owner. notifyDataSetChanged();
        }
    }
}
