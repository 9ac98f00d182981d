/*
 * Sets the SubCommentListActivity as the Drawable callback of each GIF the emoticon manager loads,
 * so its frame invalidations go to the activity.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.config.EmoticonManager;

import pl.droidsonroids.gif.GifDrawable;

class GifAttachCallbackAlt implements EmoticonManager.ImageLoadCallback {
    final SubCommentListActivity activity;

    GifAttachCallbackAlt(SubCommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGifLoaded(GifDrawable drawable) {
        drawable.setCallback(activity);
    }
}
