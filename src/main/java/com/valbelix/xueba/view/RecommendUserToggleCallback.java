/*
 * Result callback for a follow or unfollow request. On success it flips the local following flag,
 * takes followMe from the result and refreshes the list.
 */
package com.valbelix.xueba.view;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.entity.User;

/**
 * 关注、取消关注
 */
class RecommendUserToggleCallback implements ApiRequest.ResultCallback<ApiResult> {
    final User user;
    final RecommendUserView.UserAdapter callback;

    RecommendUserToggleCallback(RecommendUserView.UserAdapter callback, User user) {
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void onStart() {
        // Ignore
    }

    @Override
    public void onResult(ApiResult result) {
        // Only a non-null result of type 0 is applied, and its data must be a Boolean.
        if (result != null && result.type == 0) {
            user.following = !user.following;
            user.followMe = (Boolean) result.data;
            callback.notifyDataSetChanged();
        }
    }
}
