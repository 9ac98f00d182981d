/*
 * Completes a follow toggle for one user in the like-users list: on success it flips the user's
 * following flag, takes followMe from the result data and redraws the adapter.
 */
package com.valbelix.xueba.ui.photo;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;

class LikeUserToggleCallback implements ApiRequest.ResultCallback {

    final FragmentLikeUsers.UserLikeAdapter adapter;
    final User            user;

    LikeUserToggleCallback(FragmentLikeUsers.UserLikeAdapter adapter, User user) {
        this.adapter = adapter;
        this.user = user;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResult) obj);
    }

    @Override
    public void onStart() {
    }

    public void handleResult(ApiResult result) {
        // A null or failed result changes nothing, so the user's flags stay as they were.
        if (result != null && result.type == 0) {
            user.following = !user.following;
            user.followMe = (Boolean) result.data;
            adapter.notifyDataSetChanged();
        }
    }
}
