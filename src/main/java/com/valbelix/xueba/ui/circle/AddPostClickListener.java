/*
 * Forwards a click on its view to the AddPostActivity it holds by calling submitPost.
 */
package com.valbelix.xueba.ui.circle;

import android.view.View;

class AddPostClickListener implements View.OnClickListener {
    final AddPostActivity activity;

    AddPostClickListener(AddPostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submitPost();
    }
}
