/*
 * Confirm listener that reloads the detail view's likes when the dialog is confirmed and does
 * nothing on cancel.
 */
package com.valbelix.xueba.ui.photo;

import com.valbelix.xueba.util.DialogUtils;

class PhotoDetailLoginCallback implements DialogUtils.ConfirmListener {

    final PhotoDetailView view;

    PhotoDetailLoginCallback(PhotoDetailView view) {
        this.view = view;
    }

    @Override
    public void onConfirm() {
        view.loadLikes();
    }

    @Override
    public void onCancel() {
    }
}
