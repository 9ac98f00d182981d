package com.valbelix.xueba.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.b.a.b.e_2;
import com.valbelix.lib.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageLoaderUtil {

    private static com.b.a.b.c_2 displayOptions = null;
    private static e_2 loaderConfig = null;

    public static void initImageLoader(Context context) {
        if (loaderConfig == null) {
            loaderConfig = new e_2.a_2(context.getApplicationContext()).a(3).a().b(500)
                    .a(new com.b.a.a.a.b.c_2()).a(com.b.a.b.a.i.LIFO).b();
            com.b.a.b.d_2.a().a(loaderConfig);
        }
    }

    private static ImageView placeholderView = null;

    private static ImageView getPlaceholderView(Context context) {
        if (placeholderView == null) {
            placeholderView = new ImageView(context.getApplicationContext());
        }
        return placeholderView;
    }

    public static String getCachedFilePath(Context context, String imageUri) {
        String filePath = null;
        if (!TextUtils.isEmpty(imageUri)) {
            com.b.a.a.a.b_2 diskCache = com.b.a.b.d_2.a().b();
            if (diskCache != null) {
                File imagefile = diskCache.a(imageUri);
                if (FileUtils.isFileExist(imagefile)) {
                    filePath = imagefile.getAbsolutePath();
                }
            }
        }
        return filePath;
    }

    public static com.b.a.b.c_2 defaultDisplayOptions() {
        if (displayOptions == null) {
            displayOptions = new com.b.a.b.c_2.a_2().a(true).b(true).a();
        }
        return displayOptions;
    }

    public static void displayImage(String uri, ImageView imageView) {
        initImageLoader(imageView.getContext());
        com.b.a.b.d_2.a().a(uri, imageView, defaultDisplayOptions());
    }

    public static void displayImage(String uri, ImageView imageView, com.b.a.b.a.c_2 imageLoadingListener) {
        initImageLoader(imageView.getContext());
        com.b.a.b.d_2.a().a(uri, imageView, defaultDisplayOptions(), imageLoadingListener);
    }

    public static void displayImage(String uri, ImageView imageView, com.b.a.b.c_2 options) {
        initImageLoader(imageView.getContext());
        com.b.a.b.d_2.a().a(uri, imageView, options);
    }

    public static void displayImage(Context context, String uri, com.b.a.b.a.c_2 imageLoadingListener) {
        initImageLoader(context);
        com.b.a.b.d_2.a().a(uri, getPlaceholderView(context), defaultDisplayOptions(), imageLoadingListener);
    }

    public static class FadeInImageListener extends com.b.a.b.a.j {
        public List shownUris = Collections.synchronizedList(new LinkedList());

        // fades in each image only the first time it is loaded
        @Override
        public void a(String uri, View imageView, Bitmap loadedImage) {
            boolean flag = true;
            if (loadedImage != null) {
                ImageView ivview = (ImageView) imageView;
                if (shownUris.contains(uri) ? false : flag) {
                    com.b.a.b.c.b_2.a(ivview, 400);
                    shownUris.add(uri);
                }
            }
        }
    }

}
