/*
 * Base for fragment activities, with the same broadcast handling and day/night theming as
 * BaseActivity. One receiver is registered in onCreate and unregistered in onDestroy. It finishes
 * the activity on logout, sleep, get-up, study-start and study-interrupt broadcasts, calls onLogin
 * on login, and calls refreshNightMode on a night-mode change. refreshNightMode reads the stored
 * mode and setNightMode applies a style through themeApplier when a subclass has set it. Each
 * resume also runs AppStatusChecker's package check.
 */
package com.valbelix.xueba.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.CommonBaseFragmentActivity;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AppStatusChecker;
import com.valbelix.xueba.config.ThemeManager;

public class BaseFragmentActivity extends CommonBaseFragmentActivity {
    /**
     * Created and registered in onCreate; onDestroy unregisters it and sets it back to null.
     */
    protected ActionReceiver receiver;

    /**
     * Subclasses assign this, as FragmentContentActivity does in applyThemeColors; while it is
     * null, night-mode changes do nothing here.
     */
    protected com.valbelix.xueba.theme.ThemeManager themeApplier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiver = new ActionReceiver();
        receiver.register();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every return to the foreground, passing false to checkPackages.
        AppStatusChecker.getInstance(this).checkPackages(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering stops LocalBroadcastManager from keeping this destroyed activity alive;
        // nulling the field makes a repeated call skip this block.
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    /**
     * 当子类有必要在重新登录的时候有所动作
     */
    protected void onLogin() {
    }

    /**
     * 当切换昼夜模式
     */
    public void refreshNightMode() {
        // Reads the stored mode rather than toggling it, so a repeated broadcast has no further
        // effect.
        setNightMode(ThemeManager.getInstance(this).isNightMode());
    }

    /**
     * 子类重写该方法来设置页面的昼夜模式
     */
    protected void setNightMode(boolean nightMode) {
        // The night style is applied when nightMode is true, the day style otherwise.
        if (themeApplier != null) {
            if (nightMode) {
                themeApplier.applyTheme(R.style.NightTheme);
            } else {
                themeApplier.applyTheme(R.style.DayTheme);
            }
        }
    }

    /**
     * Unlike the receiver in BaseActivity, it exempts no activity type: each of the five finishing
     * actions closes every open instance.
     */
    class ActionReceiver extends BroadcastReceiver {
        boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null != action) {
                if ("com.valbelix.xueba.action.br.LOGOUT".equals(action)) {
                    BaseFragmentActivity.this.finish();
                } else if ("com.valbelix.xueba.action.br.SLEEP_NOTIF".equals(action)) {
                    BaseFragmentActivity.this.finish();
                } else if ("com.valbelix.xueba.action.br.GETUP_NOTIF".equals(action)) {
                    BaseFragmentActivity.this.finish();
                } else if ("com.valbelix.xueba.action.br.STUDY_START".equals(action)) {
                    BaseFragmentActivity.this.finish();
                } else if ("com.valbelix.xueba.action.br.STUDY_NOTIF".equals(action)) {
                    BaseFragmentActivity.this.finish();
                } else if ("com.valbelix.xueba.action.br.LOGIN".equals(action)) {
                    // onLogin does nothing here, so a LOGIN broadcast has an effect only in
                    // subclasses that override it.
                    onLogin();
                } else if ("com.valbelix.xueba.action.br.NIGHT_MODE".equals(action)) {
                    refreshNightMode();
                }
            }
        }

        public void register() {
            // The flag is set before registering, so a second call adds no second filter.
            if (!registered) {
                registered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.valbelix.xueba.action.br.LOGOUT");
                filter.addAction("com.valbelix.xueba.action.br.LOGIN");
                filter.addAction("com.valbelix.xueba.action.br.SLEEP_NOTIF");
                filter.addAction("com.valbelix.xueba.action.br.GETUP_NOTIF");
                filter.addAction("com.valbelix.xueba.action.br.STUDY_START");
                filter.addAction("com.valbelix.xueba.action.br.STUDY_NOTIF");
                filter.addAction("com.valbelix.xueba.action.br.NIGHT_MODE");
                // Only broadcasts sent through LocalBroadcastManager in this process reach the
                // receiver.
                LocalBroadcastManager.getInstance(BaseFragmentActivity.this)
                        .registerReceiver(this, filter);
            }
        }

        public void unregister() {
            // Safe to call when register was never called, since registered is then false.
            if (registered) {
                registered = false;
                LocalBroadcastManager.getInstance(BaseFragmentActivity.this)
                        .unregisterReceiver(this);
            }
        }
    }
}
