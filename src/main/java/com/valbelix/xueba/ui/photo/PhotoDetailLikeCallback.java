package com.valbelix.xueba.ui.photo;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class PhotoDetailLikeCallback implements ApiRequest.ResultCallback {

    final PhotoDetailView view;

    PhotoDetailLikeCallback(PhotoDetailView view) {
        this.view = view;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResult) obj);
    }

    @Override
    public void onStart() {
    }

    public void handleResult(ApiResult result) {
        // the like state was toggled before the request; undo it when the request fails
        if (result.type != 0) {
            view.model.photo.isLike = !view.model.photo.isLike;
            // The count follows the restored state: undoing a like drops likeCount by one, and
            // undoing an unlike adds one back.
            if (view.model.photo.isLike) {
                view.model.photo.likeNum++;
            } else {
                view.model.photo.likeNum--;
            }
            // Redraws the button with the restored values.
            view.updateLikeButton();
        }
    }
}
