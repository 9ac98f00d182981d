/*
 * Sets a chat bubble's background when an image load finishes. It ignores the bitmap it is handed,
 * looks up the file the image loader cached for the user's forum bubble URL, and loads that file
 * as a nine-patch drawable onto the layout.
 */
package com.valbelix.xueba.ui.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.NinePatchLoader;

class AvatarLoadListener extends SimpleImageLoadingListener {
    final ChatAdapter adapter;
    final User user;
    final RelativeLayout layout;

    AvatarLoadListener(ChatAdapter adapter, User user, RelativeLayout layout) {
        this.adapter = adapter;
        this.user = user;
        this.layout = layout;
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        // The lookup reads the cache for the bubble URL, so it only finds the file once the load
        // has completed, which is why it runs in this callback.
        String imagePath = ImageLoaderUtil.getCachedFilePath(adapter.activity, user.forumBubble.url);
        Drawable drawable = NinePatchLoader.loadNinePatch(adapter.activity, imagePath);
        layout.setBackgroundDrawable(drawable);
    }
}
