/*
 * Dismisses the dialog it was built with on any click; the stored activity reference is not used
 * by this handler.
 */
package com.valbelix.xueba.ui.tools;

import android.app.Dialog;
import android.view.View;

class CountDownDismissListener implements View.OnClickListener {
    final CountDownOptionActivity activity;
    final Dialog dialog;

    CountDownDismissListener(CountDownOptionActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
