/*
 * Click listener that toggles night mode, sends the night-mode action as a local broadcast so
 * registered receivers can restyle, and then refreshes the activity's title menu.
 */
package com.valbelix.xueba.ui.circle;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.valbelix.xueba.config.ThemeManager;

class NightModeClickListener implements View.OnClickListener {
    final CommentListActivity activity;

    NightModeClickListener(CommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ThemeManager.getInstance(activity).toggleNightMode();
        // LocalBroadcastManager keeps this broadcast inside the app.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.valbelix.xueba.action.br.NIGHT_MODE"));
        activity.refreshTitleMenu();
    }
}
