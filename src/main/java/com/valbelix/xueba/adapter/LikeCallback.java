/*
 * Handles the result of a like or unlike request that is sent after the adapter has already
 * toggled the photo's like state. It acts only on a failed result, restoring the earlier state on
 * the icon and count views captured at click time.
 */
package com.valbelix.xueba.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.request.loader.ApiResult;

class LikeCallback implements ApiRequest.ResultCallback {
    final PhotoFeedAdapter owner;
    final FeedPhoto photo;
    final ImageView likeIcon;
    final TextView likeCount;

    LikeCallback(PhotoFeedAdapter owner, FeedPhoto photo, ImageView likeIcon, TextView likeCount) {
        this.owner = owner;
        this.photo = photo;
        this.likeIcon = likeIcon;
        this.likeCount = likeCount;
    }

    @Override
    public void onResult(Object obj) {
        onLikeResult((ApiResult) obj);
    }

    @Override
    public void onStart() {
    }

    // on failure, undo the optimistic like toggle
    public void onLikeResult(ApiResult data) {
        if (data.type != 0) {
            photo.isLike = !photo.isLike;
            // The flag is flipped first, so restoring a like adds the count back: a liked photo at
            // 5 became unliked at 4, and failure returns it to liked at 5.
            if (photo.isLike) {
                photo.likeNum++;
            } else {
                photo.likeNum--;
            }
            this.owner.updateLikeView(this.likeIcon, this.likeCount, photo);
        }
    }
}
