/*
 * Click listener that calls toggleFavor on the CommentListActivity, whichever view was clicked.
 */
package com.valbelix.xueba.ui.circle;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final CommentListActivity activity;

    RefreshClickListener(CommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleFavor();
    }
}
