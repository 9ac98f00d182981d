/*
 * Click listener that opens the first picture of the activity's comment in ImagePagerActivity.
 */
package com.valbelix.xueba.ui.circle;

import android.view.View;

import com.valbelix.xueba.ui.ImagePagerActivity;

class ImageClickListener implements View.OnClickListener {
    final SubCommentListActivity activity;

    ImageClickListener(SubCommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Nothing happens when pics is null or empty, or when its first entry is null. Pictures
        // after the first are never opened.
        if (activity.comment.pics != null && activity.comment.pics.length > 0) {
            if (activity.comment.pics[0] != null) {
                ImagePagerActivity.start(activity, activity.comment.pics[0]);
            }
        }
    }
}
