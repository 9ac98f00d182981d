/*
 * Base fragment that follows night-mode and forum-change broadcasts. A local broadcast receiver is
 * registered in onCreate and unregistered in onDestroy, both through the host activity. On
 * NIGHT_MODE, refreshNightMode reads the stored mode, and setNightMode applies a style through
 * themeApplier and sets the host window's background colour. On FORUM_CHANGE it calls the
 * onForumChanged hook, which subclasses override.
 */
package com.valbelix.xueba.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;

public class FragmentBaseNightMode extends CommonBaseFragment {
    protected NightModeReceiver receiver;

    protected com.valbelix.xueba.theme.ThemeManager themeApplier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration goes through getActivity(), so the fragment has to be attached when
        // onCreate runs.
        receiver = new NightModeReceiver();
        receiver.register();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    /**
     * 当切换昼夜模式
     */
    public void refreshNightMode() {
        // A broadcast that arrives while the fragment is detached is ignored.
        if (getActivity() != null)
            setNightMode(ThemeManager.getInstance(getActivity()).isNightMode());
    }

    /**
     * 子类重写该方法来设置页面的昼夜模式
     */
    protected void setNightMode(boolean nightMode) {
        // While themeApplier is null, neither the style nor the window background changes.
        if (themeApplier != null) {
            if (nightMode) {
                themeApplier.applyTheme(R.style.NightTheme);
                // Also colours the host activity's window, so the background behind the fragment
                // matches the mode.
                getActivity().getWindow().setBackgroundDrawableResource(
                        R.color.bg_color_night);
            } else {
                themeApplier.applyTheme(R.style.DayTheme);
                getActivity().getWindow().setBackgroundDrawableResource(
                        R.color.bg_color);
            }
        }
    }
    
    /**
     * Does nothing here; it runs only when a FORUM_CHANGE broadcast arrives.
     */
    protected void onForumChanged() {
    };

    class NightModeReceiver extends BroadcastReceiver {
        boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null != action) {
                // Other actions are ignored, though the filter admits only these two.
                if ("com.valbelix.xueba.action.br.NIGHT_MODE".equals(action)) {
                    refreshNightMode();
                } else if ("com.valbelix.xueba.action.br.FORUM_CHANGE".equals(action)) {
                    onForumChanged();
                }

            }
        }

        public void register() {
            if (!registered) {
                // The flag is set before registering, so repeated calls register only once.
                registered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.valbelix.xueba.action.br.NIGHT_MODE");
                filter.addAction("com.valbelix.xueba.action.br.FORUM_CHANGE");
                LocalBroadcastManager.getInstance(getActivity())
                        .registerReceiver(this, filter);
            }
        }

        public void unregister() {
            if (registered) {
                registered = false;
                // Uses getActivity() again, so this must run while the fragment is still attached,
                // as it is in onDestroy.
                LocalBroadcastManager.getInstance(getActivity())
                        .unregisterReceiver(this);
            }
        }
    }
}
