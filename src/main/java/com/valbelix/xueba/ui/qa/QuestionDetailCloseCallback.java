/*
 * Confirm-dialog listener bound to one answer group: confirming asks the question detail screen to
 * adopt that answer through adoptAnswer, and cancelling does nothing.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.util.DialogUtils;

class QuestionDetailCloseCallback implements DialogUtils.ConfirmListener {

    final QuestionDetailActivity activity;

    final QaGroup group;

    QuestionDetailCloseCallback(QuestionDetailActivity activity, QaGroup group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onConfirm() {
        activity.adoptAnswer(group);
    }

    @Override
    public void onCancel() {

    }

}
