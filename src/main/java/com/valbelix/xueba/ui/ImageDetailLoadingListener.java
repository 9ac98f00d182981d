/*
 * Keeps the image detail fragment's progress bar and image view in step with a Universal Image
 * Loader request. The bar is shown when loading starts and hidden on failure or completion. On
 * failure, the FailReason type is mapped to a short toast message. On completion, the bitmap is
 * placed in the image view before the attacher updates.
 */
package com.valbelix.xueba.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valbelix.lib.util.ToastHelper;

/**
 * 图片加载ImageLoadingListener
 */
class ImageDetailLoadingListener extends SimpleImageLoadingListener {

    final FragmentImageDetail detailFragment;

    ImageDetailLoadingListener(FragmentImageDetail detail) {
        detailFragment = detail;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        detailFragment.loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view,
            FailReason failReason) {
        String error = null;
        // IO, network-denied and unknown errors share one generic message, while decoding and
        // out-of-memory failures each get their own text.
        switch (failReason.getType()) {
            case IO_ERROR:
                error = "加载失败";
                break;
            case DECODING_ERROR:
                error = "图片无法显示";
                break;
            case NETWORK_DENIED:
                error = "加载失败";
                break;
            case OUT_OF_MEMORY:
                error = "图片太大无法显示";
                break;
            case UNKNOWN:
                error = "加载失败";
                break;
            // Any other type leaves error null, so no toast appears, but the bar is still hidden
            // below.
            default:
                break;
        }
        if (error != null) {
            ToastHelper.show(detailFragment.context, error);
        }
        // The bar is hidden after the toast step, so it goes away for every failure type,
        // including those with no message.
        detailFragment.loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        detailFragment.loadingBar.setVisibility(View.GONE);
        // The bitmap is set first, then imageAttacher.update() runs on it.
        detailFragment.imageView.setImageBitmap(bitmap);
        detailFragment.imageAttacher.update();
    }
}
