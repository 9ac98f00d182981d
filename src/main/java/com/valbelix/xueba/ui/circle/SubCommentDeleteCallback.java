/*
 * Confirm listener holding one sub-comment: confirming passes it to
 * SubCommentListActivity.requestDelete, and cancelling does nothing, so the sub-comment stays.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.entity.circle.SubComment;
import com.valbelix.xueba.util.DialogUtils;

class SubCommentDeleteCallback implements DialogUtils.ConfirmListener {

    final SubCommentListActivity owner;
    final SubComment comment;

    SubCommentDeleteCallback(SubCommentListActivity owner, SubComment comment) {
        this.owner = owner;
        this.comment = comment;
    }

    @Override
    public void onConfirm() {
        owner.requestDelete(comment);
    }

    @Override
    public void onCancel() {
    }
}
