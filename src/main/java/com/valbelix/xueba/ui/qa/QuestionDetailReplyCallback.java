/*
 * Confirm-dialog listener bound to one answer group; confirming calls praiseAnswer on the question
 * detail screen for that group, and cancelling does nothing.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.util.DialogUtils;

class QuestionDetailReplyCallback implements DialogUtils.ConfirmListener {

    final QuestionDetailActivity activity;

    final QaGroup group;

    QuestionDetailReplyCallback(QuestionDetailActivity activity, QaGroup group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onConfirm() {
        activity.praiseAnswer(group);
    }

    @Override
    public void onCancel() {

    }
}
