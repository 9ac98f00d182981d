/*
 * Wraps Universal Image Loader behind static helpers that share one lazily built
 * ImageLoaderConfiguration and one default DisplayImageOptions. Every displayImage overload first
 * calls initImageLoader with a context, so callers need no separate setup step; the first call
 * builds the config and later contexts are ignored. getCachedFilePath finds an already downloaded
 * file in the disk cache. FadeInImageListener can be passed to the listener overloads to animate
 * first appearances.
 */
package com.valbelix.xueba.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valbelix.lib.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageLoaderUtil {

    /**
     * Both fields are created once on first use and then reused by every later call.
     */
    private static com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = null;
    private static ImageLoaderConfiguration loaderConfig = null;

    public static void initImageLoader(Context context) {
        if (loaderConfig == null) {
            // Uses the application context rather than the caller's. LIFO processing serves the
            // most recently requested images first. The disk cache keeps up to 500 files named by
            // the MD5 of the URI, and only one size of each image is kept in memory.
            loaderConfig = new ImageLoaderConfiguration.Builder(context.getApplicationContext()).threadPriority(3).denyCacheImageMultipleSizesInMemory().diskCacheFileCount(500)
                    .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO).build();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(loaderConfig);
        }
    }

    /**
     * Returns the absolute path of the disk-cached file for imageUri. It returns null when the URI
     * is empty, there is no disk cache, or the file does not exist. It does not call
     * initImageLoader, so it depends on an earlier display call or explicit init.
     */
    public static String getCachedFilePath(Context context, String imageUri) {
        String filePath = null;
        if (!TextUtils.isEmpty(imageUri)) {
            com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache();
            if (diskCache != null) {
                File imagefile = diskCache.get(imageUri);
                if (FileUtils.isFileExist(imagefile)) {
                    filePath = imagefile.getAbsolutePath();
                }
            }
        }
        return filePath;
    }

    public static com.nostra13.universalimageloader.core.DisplayImageOptions defaultDisplayOptions() {
        if (displayOptions == null) {
            displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        }
        return displayOptions;
    }

    public static void displayImage(String uri, ImageView imageView) {
        initImageLoader(imageView.getContext());
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, defaultDisplayOptions());
    }

    public static void displayImage(String uri, ImageView imageView, com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener) {
        initImageLoader(imageView.getContext());
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, defaultDisplayOptions(), imageLoadingListener);
    }

    public static void displayImage(String uri, ImageView imageView, com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        initImageLoader(imageView.getContext());
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    /**
     * Loads the bitmap without any view: the result reaches only imageLoadingListener, still with
     * the default memory and disk caching.
     */
    public static void displayImage(Context context, String uri, com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener) {
        initImageLoader(context);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(uri, defaultDisplayOptions(), imageLoadingListener);
    }

    public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
        /**
         * Synchronized list of URIs already faded in; it gains one entry per distinct URI and is
         * never cleared here.
         */
        public List shownUris = Collections.synchronizedList(new LinkedList());

        // fades in each image only the first time it is loaded
        @Override
        public void onLoadingComplete(String uri, View imageView, Bitmap loadedImage) {
            boolean flag = true;
            // A failed load with a null bitmap is not recorded, so a later successful load of the
            // same URI still fades in. The view is cast to ImageView, so this listener fits only
            // image views.
            if (loadedImage != null) {
                ImageView ivview = (ImageView) imageView;
                // flag is always true, so this reduces to !shownUris.contains(uri); the fade lasts
                // 400 ms.
                if (shownUris.contains(uri) ? false : flag) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(ivview, 400);
                    shownUris.add(uri);
                }
            }
        }
    }

}
