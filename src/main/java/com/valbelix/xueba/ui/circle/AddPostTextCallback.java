package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.view.VerifyCodeDialog;

    /**
     * Resends the pending post with the entered captcha code in its link field. Does nothing if
     * the request is null.
     */
    class AddPostTextCallback implements VerifyCodeDialog.VerifyCodeListener {
        final AddPostActivity activity;

        AddPostTextCallback(AddPostActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCodeEntered(String value) {
            if (activity.publishRequest != null) {
                activity.publishRequest.link = value;
                activity.executePublish(activity.publishRequest);
            }
        }
    }
