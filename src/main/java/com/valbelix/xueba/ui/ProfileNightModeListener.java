/*
 * Reacts to the profile's night-mode switch by toggling night mode in ThemeManager. It then sends
 * a local broadcast with the NIGHT_MODE action, which reaches only in-process receivers registered
 * for it.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.SwitchButton.OnCheckedChangeListener;

class ProfileNightModeListener implements OnCheckedChangeListener {
    final FragmentTabProfile profileFragment;
    
    ProfileNightModeListener(FragmentTabProfile profile) {
        profileFragment = profile;
    }
    @Override
    public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
        // isChecked is ignored, so the theme flips on every change event rather than being set to
        // the switch's state.
        ThemeManager.getInstance(profileFragment.mActivity).toggleNightMode();
        LocalBroadcastManager.getInstance(profileFragment.mActivity).sendBroadcast(
                new Intent("com.valbelix.xueba.action.br.NIGHT_MODE"));
    }

}
