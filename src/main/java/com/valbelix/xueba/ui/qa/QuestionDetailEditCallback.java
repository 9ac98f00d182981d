/*
 * Confirm-dialog listener tied to one answer group; confirming calls loadComments on the question
 * detail screen with that group, and cancelling does nothing.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.util.DialogUtils;

class QuestionDetailEditCallback implements DialogUtils.ConfirmListener {

    final QuestionDetailActivity activity;

    final QaGroup group;

    QuestionDetailEditCallback(QuestionDetailActivity activity, QaGroup group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onConfirm() {
        activity.loadComments(group);
    }

    @Override
    public void onCancel() {
    }

}
