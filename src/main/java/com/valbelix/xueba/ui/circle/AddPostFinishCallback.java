/*
 * Confirm listener for an AddPostActivity dialog. Confirming finishes the activity, and cancelling
 * does nothing, so the activity stays open.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.util.DialogUtils;

    class AddPostFinishCallback implements DialogUtils.ConfirmListener {
        final AddPostActivity activity;

        AddPostFinishCallback(AddPostActivity activity) {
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
