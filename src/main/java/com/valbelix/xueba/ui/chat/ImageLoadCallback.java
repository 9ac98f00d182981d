/*
 * Finishes a custom text-bubble background once its image is downloaded: applyTextBubble passes
 * the adapter, user and text view, and on completion the nine-patch is decoded from the image
 * loader's cached file for the user's bubble URL, not from the bitmap handed to the callback.
 */
package com.valbelix.xueba.ui.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.util.NinePatchLoader;
import com.valbelix.xueba.util.ImageLoaderUtil;

class ImageLoadCallback extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
	final ChatAdapter adapter;
	final User user;
	final TextView view;

	ImageLoadCallback(ChatAdapter adapter, User user, TextView view) {
		this.adapter = adapter;
		this.user = user;
		this.view = view;
	}

	@Override
	public void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
		Drawable drawable = NinePatchLoader.loadNinePatch(adapter.activity,
				ImageLoaderUtil.getCachedFilePath(adapter.activity, user.forumBubble.url));
		view.setBackgroundDrawable(drawable);
	}
}
