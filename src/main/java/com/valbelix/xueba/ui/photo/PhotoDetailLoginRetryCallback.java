/*
 * Confirm listener that calls the detail view's loadLikers when the dialog is confirmed;
 * cancelling leaves the view untouched.
 */
package com.valbelix.xueba.ui.photo;

import com.valbelix.xueba.util.DialogUtils;

class PhotoDetailLoginRetryCallback implements DialogUtils.ConfirmListener {

    final PhotoDetailView view;

    PhotoDetailLoginRetryCallback(PhotoDetailView view) {
        this.view = view;
    }

    @Override
    public void onConfirm() {
        view.loadLikers();
    }

    @Override
    public void onCancel() {
    }
}
