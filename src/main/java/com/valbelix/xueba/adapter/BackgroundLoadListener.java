/*
 * Applies a commenter's forum-bubble image as the background of a comment TextView once the image
 * loader finishes fetching it. CommentAdapter creates one for each bubble URL that is not yet in
 * the cache. On completion, the decoded bitmap is ignored and a nine-patch drawable is rebuilt
 * from the cached file path.
 */
package com.valbelix.xueba.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.NinePatchLoader;

class BackgroundLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
	final CommentAdapter adapter;
	final Comment comment;
	final TextView textView;
	BackgroundLoadListener(CommentAdapter adapter, Comment comment, TextView textView) {
		this.adapter = adapter;
		this.comment = comment;
		this.textView = textView;
	}
	
	@Override
	public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
		// The adapter's context and the comment's bubble URL were captured when the listener was
		// built; the drawable comes from the file cache, not from loadedImage.
		Drawable background = NinePatchLoader.loadNinePatch(adapter.context, ImageLoaderUtil.getCachedFilePath(adapter.context, comment.user.forumBubble.url));
		textView.setBackgroundDrawable(background);
	}
}
