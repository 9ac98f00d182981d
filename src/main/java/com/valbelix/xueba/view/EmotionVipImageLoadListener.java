/*
 * Finishes an asynchronous sticker image load for one cell of the member picker grid. It drops a
 * result meant for a cell that has since been rebound, then shows the loader's cached file for
 * that URI rather than the bitmap passed in.
 */
package com.valbelix.xueba.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.valbelix.xueba.entity.sticker.Link;
import com.valbelix.xueba.util.ImageLoaderUtil;

import java.io.File;

/**
 * 会员表情加载监听
 */
class EmotionVipImageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
    final EmotionVipPickerLayout.ImageHolder holder;
    final EmotionVipPickerLayout.EmotionGridAdapter pickerLayout;

    EmotionVipImageLoadListener(EmotionVipPickerLayout.EmotionGridAdapter emotionGridAdapter, EmotionVipPickerLayout.ImageHolder imageholder) {
        super();
        this.pickerLayout = emotionGridAdapter;
        this.holder = imageholder;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The cell may show another face by now; its tag holds the Link it shows, so an older
        // load finishing late is ignored.
        Object tag = holder.image.getTag();
        // Only a Link tag with a different url blocks the update; a null tag or a tag of another
        // type lets it through.
        if (tag instanceof Link && !TextUtils.equals(((Link) tag).url, imageUri)) {
            return;
        }
        // The cache path is looked up by URI, and an empty path leaves the cell's current image as
        // it is.
        String imagePath = ImageLoaderUtil.getCachedFilePath(pickerLayout.context, imageUri);
        if (!TextUtils.isEmpty(imagePath)) {
            holder.image.setImageURI(Uri.fromFile(new File(imagePath)));
        }
    }
}
