/*
 * Confirm listener bound to one comment. Confirming calls FragmentCommentList.replyTo with that
 * comment, and cancelling does nothing.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.util.DialogUtils;

class DeleteCommentCallback2 implements DialogUtils.ConfirmListener {
    final FragmentCommentList list;
    final Comment comment;

    DeleteCommentCallback2(FragmentCommentList list, Comment comment) {
        this.list = list;
        // The comment is captured here, so confirm acts on this exact object.
        this.comment = comment;
    }

    @Override
    public void onConfirm() {
        list.replyTo(comment);
    }

    @Override
    public void onCancel() {
        // Do nothing
    }
}
