/*
 * Handles the outcome of a QQ share started from StudyFailedActivity. Error and cancel only show a
 * toast, and cancel also logs. A completed share shows a success toast, tells QZoneFailedService
 * that the share happened, starts MonitorService, submits the result and returns to the main
 * screen.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.QZoneFailedService;

import org.json.JSONObject;

class StudyFailedShareCallback implements QqShareManager.ShareListener {
    final StudyFailedActivity activity;

    StudyFailedShareCallback(StudyFailedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError2() {
        ToastHelper.show(activity,
                activity
                        .getString(R.string.qq_share_error));
    }

    @Override
    public void onComplete2(JSONObject response) {
        ToastHelper.show(activity,
                activity
                        .getString(R.string.qq_share_ok));
        // Only the success path reaches these calls, so after an error or cancel the activity
        // stays open for another attempt.
        QZoneFailedService.notifyShared(activity);
        MonitorService.requestStart(activity);
        activity.submitResult();
        activity.goToMain();
    }

    @Override
    public void onCancel2() {
        activity.logger.e("onCancel");
        ToastHelper.show(activity,
                activity
                        .getString(R.string.qq_share_cancel));
    }
}
