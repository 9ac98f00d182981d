/*
 * Closes the dialog it was built with when its button is tapped, and does nothing else; the
 * activity reference is stored but not read.
 */
package com.valbelix.xueba.ui.tools;

import android.app.Dialog;
import android.view.View;

class CountDownDialogCancelListener implements View.OnClickListener {
    final CountDownOptionActivity activity;
    final Dialog dialog;

    CountDownDialogCancelListener(CountDownOptionActivity activity,
            Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
