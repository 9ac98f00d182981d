/*
 * Handles the help prompt on the alarms screen: confirming opens the bundled help page from the
 * app's assets in a web view, and cancelling records whether_getup_dialog_dismiss as true.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.util.DialogUtils;

class AlarmsHelpConfirmListener implements DialogUtils.ConfirmListener {
    final AlarmsActivity activity;

    AlarmsHelpConfirmListener(AlarmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        WebViewActivity.startWithoutOptions(activity,
                "file:///android_asset/html/help/shuoming.html");
    }

    @Override
    public void onCancel() {
        // The flag is written only on cancel, so confirming and reading the help leaves it unset.
        PreferenceHelper.getInstance(activity).putBoolean(
                "whether_getup_dialog_dismiss", true);
    }
}
