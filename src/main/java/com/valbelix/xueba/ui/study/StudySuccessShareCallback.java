/*
 * Reacts to the outcome of a QQ share started from the success screen and shows a toast for
 * cancel, completion or error.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;

import org.json.JSONObject;

class StudySuccessShareCallback implements com.valbelix.xueba.config.QqShareManager.ShareListener {
    final StudySuccessActivity activity;

    StudySuccessShareCallback(StudySuccessActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCancel2() {
        ToastHelper.showToast(activity, activity.getString(R.string.qq_share_cancel));
    }

    @Override
    public void onComplete2(JSONObject response) {
        ToastHelper.showToast(activity, activity.getString(R.string.qq_share_ok));
        // Only a completed share submits the study record and leaves the screen. Cancel and error
        // keep the user on this screen.
        activity.submitStudyRecord();
        activity.backToMain();
    }

    @Override
    public void onError2() {
        ToastHelper.showToast(activity, activity.getString(R.string.qq_share_error));
    }
}
