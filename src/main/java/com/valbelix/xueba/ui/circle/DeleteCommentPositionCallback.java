/*
 * Confirm listener that passes its stored position to FragmentCommentList.commentAction on
 * confirm; cancel does nothing.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.util.DialogUtils;

class DeleteCommentPositionCallback implements DialogUtils.ConfirmListener {
    final FragmentCommentList list;
    /**
     * Fixed when the listener is built.
     */
    final int position;

    DeleteCommentPositionCallback(FragmentCommentList list, int position) {
        this.list = list;
        this.position = position;
    }

    @Override
    public void onConfirm() {
        list.commentAction(position);
    }

    @Override
    public void onCancel() {
        // Do nothing
    }
}
