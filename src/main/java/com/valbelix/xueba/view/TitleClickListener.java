/*
 * Handles the left button on the dialog's title bar. It closes the dialog and reports a cancel to
 * both listeners.
 */
package com.valbelix.xueba.view;

import android.view.View;

class TitleClickListener implements View.OnClickListener {
    final AuthWebDialog dialog;

    TitleClickListener(AuthWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Listeners are notified by hand because dismiss() does not trigger onCancel. A click on a
        // dialog that is no longer showing does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
            if (dialog.qqAuthListener != null) {
                dialog.qqAuthListener.onCancel2();
            }
            if (dialog.authListener != null) {
                dialog.authListener.onError3();
            }
        }
    }
}
