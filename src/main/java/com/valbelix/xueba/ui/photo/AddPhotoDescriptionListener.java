package com.valbelix.xueba.ui.photo;

import com.valbelix.xueba.view.VerifyCodeDialog;

class AddPhotoDescriptionListener implements VerifyCodeDialog.VerifyCodeListener {

    final AddPhotoActivity activity;

    AddPhotoDescriptionListener(AddPhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCodeEntered(String code) {
        // The entered captcha code goes in the pending request's tag; with no pending request it
        // is dropped.
        if (activity.publishRequest != null) {
            activity.publishRequest.tag = code;
            activity.startPublish(activity.publishRequest);
        }
    }
}
