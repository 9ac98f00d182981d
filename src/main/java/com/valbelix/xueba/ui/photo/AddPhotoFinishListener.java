/*
 * Confirm listener for a dialog: confirming finishes the held add-photo activity, while cancelling
 * does nothing and leaves it open.
 */
package com.valbelix.xueba.ui.photo;

import com.valbelix.xueba.util.DialogUtils;

class AddPhotoFinishListener implements DialogUtils.ConfirmListener {

    final AddPhotoActivity activity;

    AddPhotoFinishListener(AddPhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.finish();
    }

    @Override
    public void onCancel() {
    }
}
