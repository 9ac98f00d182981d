/*
 * Handles the result of the adopt-answer request. On success it schedules an experience update,
 * marks the group adopted and the question solved, and redraws the list and the hint.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.util.DialogUtils;

class QuestionDetailLikeCallback implements ApiRequest.ResultCallback<ApiResult> {

    final QuestionDetailActivity activity;

    final QaGroup group;

    QuestionDetailLikeCallback(QuestionDetailActivity activity, QaGroup group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onStart() {
        // Shows whatever dialog the activity currently holds in progressDialog; unlike the delete
        // and report callbacks, this one does not create it.
        DialogUtils.showDialog(activity.progressDialog);
    }

    // 采纳回答
    @Override
    public void onResult(ApiResult result) {
        DialogUtils.dismissDialog(activity.progressDialog);
        // Result code 7122 is handled exactly like a success type, and the update action fires
        // 10000 ms after the current time.
        if (result.type == 0
                || result.code == 7122) {
            UpdateDataService.scheduleAction(activity, "com.valbelix.xueba.action.UPDATE_EXP",
                    System.currentTimeMillis() + 10000L);

            group.adopted = true;
            activity.question.solved = true;
            activity.adapter.notifyDataSetChanged();
            activity.updateHint();
        }
    }
}
