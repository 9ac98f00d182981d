/*
 * Image loading listener for the photo detail view that hides the view's progress bar once loading
 * completes or fails.
 */
package com.valbelix.xueba.ui.photo;

import android.graphics.Bitmap;
import android.view.View;

class PhotoDetailImageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

    final PhotoDetailView view;

    PhotoDetailImageLoadListener(PhotoDetailView view) {
        this.view = view;
    }

    @Override
    public void onLoadingComplete(String s, View view2, Bitmap bitmap) {
        super.onLoadingComplete(s, view2, bitmap);
        // Hidden on both completion and failure, so a failed load does not leave the spinner
        // showing.
        view.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingFailed(String s, View view2, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        super.onLoadingFailed(s, view2, failReason);
        view.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingStarted(String s, View view2) {
        // Only defers to the base class; the progress bar is not shown here.
        super.onLoadingStarted(s, view2);
    }
}
