/*
 * Completes a follow toggle on the photo detail view: on success it flips the user's following
 * flag, sets followMe from the result data and redraws the follow button.
 */
package com.valbelix.xueba.ui.photo;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;

class PhotoDetailFavoriteCallback implements ApiRequest.ResultCallback {

    final PhotoDetailView view;
    final User            user;

    PhotoDetailFavoriteCallback(PhotoDetailView view, User user) {
        this.view = view;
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
        // Null or failed results leave both flags and the button unchanged.
        if (result != null && result.type == 0) {
            user.following = !user.following;
            user.followMe = (Boolean) result.data;
            view.updateFollowButton();
        }
    }
}
