/*
 * Confirm listener bound to one comment: confirming passes that comment to the owner's addComment,
 * and cancelling does nothing, so the list stays as it was.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.util.DialogUtils;

class DeleteCommentCallback implements DialogUtils.ConfirmListener {

    final FragmentCommentList owner;
    final Comment comment;

    DeleteCommentCallback(FragmentCommentList owner, Comment comment) {
        this.owner = owner;
        this.comment = comment;
    }

    @Override
    public void onConfirm() {
        owner.addComment(comment);
    }

    @Override
    public void onCancel() {
    }
}
