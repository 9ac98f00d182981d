/*
 * Focuses the reply box. When the launching intent carries a sub-comment, it tags the box with
 * that sub-comment and inserts a reply prefix naming its author, and then shows the keyboard.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.entity.circle.SubComment;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TextInputHelper;

class SubCommentFocusRunnable implements Runnable {

    final SubCommentListActivity owner;

    SubCommentFocusRunnable(SubCommentListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.replyEdit.requestFocus();
        SubComment subComment = (SubComment) owner.getIntent().getParcelableExtra(
                "extra_sub_comment");
        if (subComment != null) {
            owner.replyEdit.setTag(subComment);
            // The nickname goes through StringUtils.ellipsize with a limit of 8 before it is
            // wrapped in the prefix.
            String prefix = "回复 "
                    + StringUtils.ellipsize(subComment.user.nickname, 8)
                    + "：";
            owner.insertAiteName(prefix);
        }
        TextInputHelper.showKeyboard(owner, owner.replyEdit);
    }
}
