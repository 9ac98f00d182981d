/*
 * Starts downloading the given app when its button is tapped, but only after the activity's
 * countdown has expired. It first dismisses any open download dialog and turns off both
 * download-dialog preferences.
 */
package com.valbelix.xueba.ui.tools;

import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.App;

class AppsDownloadClickListener implements View.OnClickListener {
    final AppsActivity activity;
    final App app;

    AppsDownloadClickListener(AppsActivity activity, App app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void onClick(View view) {
        // Any positive countdown swallows the tap, so the download starts only at zero or below.
        if (activity.countdown > 0)
            return;

        if (activity.downloadDialog != null
                && activity.downloadDialog.isShowing()) {
            activity.downloadDialog.dismiss();
        }
        // Both preferences are written as false before the download starts.
        PreferenceHelper.getInstance(activity).putBoolean(
                "download_dialog", false);
        PreferenceHelper.getInstance(activity).putBoolean(
                "download_dialog_countdown", false);
        activity.startDownload(app);
    }
}
