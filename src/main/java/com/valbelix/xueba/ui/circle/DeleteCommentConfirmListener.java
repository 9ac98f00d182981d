/*
 * Dialog button listener for CommentListActivity. Button 0 calls pickImage with the stored index,
 * button 1 dismisses the dialog, and any other button does nothing.
 */
package com.valbelix.xueba.ui.circle;

import android.content.DialogInterface;

class DeleteCommentConfirmListener implements DialogInterface.OnClickListener {
    final CommentListActivity activity;
    final int index;

    DeleteCommentConfirmListener(CommentListActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            activity.pickImage(index);
        } else if (which == 1) {
            dialog.dismiss();
        }
    }
}
