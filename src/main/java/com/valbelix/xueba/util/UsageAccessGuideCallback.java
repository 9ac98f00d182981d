/*
 * Dialog callback for the usage-access guide. Confirming opens the system usage-access settings
 * screen with FLAG_ACTIVITY_NEW_TASK so any Context works; cancelling does nothing.
 */
package com.valbelix.xueba.util;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

class UsageAccessGuideCallback implements DialogUtils.ConfirmListener {

    final Context context;

    UsageAccessGuideCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onConfirm() {
        Intent settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(settingsIntent);
    }

    @Override
    public void onCancel() {
    }
}
