/*
 * Click handler that closes the dialog it was created with.
 */
package com.valbelix.xueba.view;

import android.app.Dialog;
import android.view.View;

class VipPickerDismissListener implements android.view.View.OnClickListener {
    final Dialog dialog;

    final EmotionVipPickerLayoutA pickerLayout;

    VipPickerDismissListener(EmotionVipPickerLayoutA pickerLayout, Dialog dialog1) {
        this.pickerLayout = pickerLayout;
        this.dialog = dialog1;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
