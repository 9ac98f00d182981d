package com.valbelix.xueba.ui.circle;

import android.view.View;

import com.valbelix.xueba.util.DialogUtils;

class ShareClickListener implements View.OnClickListener {
    final CommentListActivity activity;

    ShareClickListener(CommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Opens the jump-page dialog with the current spareIndex and the post's floorNum. The
        // chosen page goes to ShareResultCallback.
        DialogUtils.showJumpPageDialog(activity, activity.spareIndex, activity.post.floorNum, new ShareResultCallback(this));
    }
}
