/*
 * Click handler that opens the /mall page in the in-app web screen, with the URL built by
 * BaseApi.buildAuthUrl, then closes the dialog.
 */
package com.valbelix.xueba.view;

import android.app.Dialog;
import android.view.View;

import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.ui.WebNativeLikeActivity;

class VipPickerMallListener implements android.view.View.OnClickListener {
    final Dialog dialog;

    final EmotionVipPickerLayoutA pickerLayout;

    VipPickerMallListener(EmotionVipPickerLayoutA pickerLayout, Dialog dialog1) {
        this.pickerLayout = pickerLayout;
        this.dialog = dialog1;
    }

    @Override
    public void onClick(View view) {
        // The picker layout's context is used both to build the URL and to start the screen.
        String s = BaseApi.buildAuthUrl(pickerLayout.getContext(), "/mall");
        WebNativeLikeActivity.start(pickerLayout.getContext(), s);
        dialog.dismiss();
    }
}
