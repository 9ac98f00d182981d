package com.valbelix.xueba.ui.circle;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.NinePatchLoader;

class BackgroundImageLoadListener extends SimpleImageLoadingListener {
    final SubCommentListActivity activity;

    BackgroundImageLoadListener(SubCommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The nine-patch is read from the cached file of the commenter's forum bubble URL.
        // Requires comment.user.forumBubble to be non-null.
        Drawable drawable = NinePatchLoader.loadNinePatch(activity, ImageLoaderUtil.getCachedFilePath(activity, activity.comment.user.forumBubble.url));
        activity.contentVipText.setBackgroundDrawable(drawable);
    }
}
