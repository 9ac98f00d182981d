/*
 * Receives the result of a follow or unfollow request for one user. When the result type is 0, it
 * toggles the user's following flag, copies followMe from the result data and has the owning
 * adapter redraw.
 */
package com.valbelix.xueba.adapter;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;

class FollowResultHandler implements ApiRequest.ResultCallback {
    private final User user;
    private final FriendListAdapter owner;

    FollowResultHandler(FriendListAdapter owner, User user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResult) obj);
    }

    @Override
    public void onStart() {
    }

    public void handleResult(ApiResult apiResult) {
        if (apiResult != null && apiResult.type == 0) {
            user.following = !user.following;
            // The result data must be a Boolean here, or this cast throws.
            user.followMe = (Boolean) apiResult.data;
            owner.notifyDataSetChanged();
        }
    }
}
