package com.valbelix.xueba.ui.photo;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.request.loader.ApiResult;

class PhotoDetailLikeCallback implements ApiRequest.ResultCallback {

    final PhotoDetailView view;
    // the photo whose like state was toggled when this request was made
    final FeedPhoto photo;

    PhotoDetailLikeCallback(PhotoDetailView view) {
        this.view = view;
        this.photo = view.model.photo;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResult) obj);
    }

    @Override
    public void onStart() {
    }

    public void handleResult(ApiResult result) {
        // the like state of the photo toggled before the request is undone when the request fails;
        // the button is redrawn only while the view still shows that photo
        if (result.type != 0) {
            photo.isLike = !photo.isLike;
            // The count follows the restored state: undoing a like drops likeCount by one, and
            // undoing an unlike adds one back.
            if (photo.isLike) {
                photo.likeNum++;
            } else {
                photo.likeNum--;
            }
            if (view.model.photo == photo) {
                // Redraws the button with the restored values.
                view.updateLikeButton();
            }
        }
    }
}
