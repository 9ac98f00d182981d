/*
 * Load-complete callback for one cell of the second member sticker grid. It compares the cell's
 * Link tag with the finished URI, then points the ImageView at the loader's cached file for that
 * URI.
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
 * 加载会员表情
 */
class EmotionVipPickerImageLoader extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
    final EmotionVipPickerLayoutA.ImageHolder holder;
    final EmotionVipPickerLayoutA.EmotionVipGridAdapter pickerLayout;

    EmotionVipPickerImageLoader(EmotionVipPickerLayoutA.EmotionVipGridAdapter emotionvipgridadapter, EmotionVipPickerLayoutA.ImageHolder imageholder) {
        super();
        this.pickerLayout = emotionvipgridadapter;
        this.holder = imageholder;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A load finishing after the cell was rebound to another face is ignored.
        Object tag = holder.image.getTag();
        // A null tag or a tag that is not a Link does not stop the update; only a Link whose url
        // differs does.
        if (tag instanceof Link && !TextUtils.equals(((Link) tag).url, imageUri)) {
            return;
        }
        // The bitmap argument is not used, and an empty cache path leaves the cell as it was.
        String imagePath = ImageLoaderUtil.getCachedFilePath(pickerLayout.context, imageUri);
        if (!TextUtils.isEmpty(imagePath)) {
            holder.image.setImageURI(Uri.fromFile(new File(imagePath)));
        }
    }
}
