package com.valbelix.xueba.ui.photo;

import com.valbelix.xueba.view.VerifyCodeDialog;

class AddPhotoDescriptionListener implements VerifyCodeDialog.VerifyCodeListener {

    final AddPhotoActivity activity;

    AddPhotoDescriptionListener(AddPhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCodeEntered(String code) {
        // The entered text becomes the pending request's description; with no pending request it
        // is dropped.
        if (activity.publishRequest != null) {
            activity.publishRequest.description = code;
            activity.startPublish(activity.publishRequest);
        }
    }
}
