/*
 * Gives each activity built on it one receiver for the app's local broadcasts. The receiver is
 * registered in onCreate and unregistered in onDestroy, so the activity hears them for its whole
 * life, not only while visible. Logout, sleep, get-up, study-start and study-interrupt broadcasts
 * close the activity unless it is the screen that event belongs to. Login calls onLogin, and night
 * mode calls refreshNightMode, which reads the stored setting and passes it to setNightMode to
 * apply a day or night style through themeApplier.
 */
package com.valbelix.xueba.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.CommonBaseActivity;
import com.valbelix.xueba.R;
import com.valbelix.xueba.XuebaApplication;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.ui.login.LoginActivity;
import com.valbelix.xueba.ui.study.NotifActivity;
import com.valbelix.xueba.ui.tools.GetUpAlarmingActivity;
import com.valbelix.xueba.ui.tools.SleepAlarmingActivity;

/**
 * Activity基类
 */
public class BaseActivity extends CommonBaseActivity {
    /**
     * Lives from onCreate to onDestroy; onDestroy sets it back to null after unregistering.
     */
    protected GlobleReceiver receiver;

    /**
     * Stays null unless a subclass assigns it, and while it is null setNightMode changes nothing.
     */
    protected com.valbelix.xueba.theme.ThemeManager themeApplier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here rather than in onResume lets a paused activity still be finished by a
        // logout or mode broadcast.
        receiver = new GlobleReceiver();
        receiver.register();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering before the activity is gone stops LocalBroadcastManager from keeping a
        // reference to a destroyed activity; nulling the field makes a repeated call skip this
        // block.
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
        // Each NIGHT_MODE broadcast comes through here, so a subclass that overrides setNightMode
        // receives the stored mode, not a value carried in the intent.
        setNightMode(ThemeManager.getInstance(this).isNightMode());
    }

    /**
     * 子类重写该方法来设置页面的昼夜模式
     */
    protected void setNightMode(boolean nightMode) {
        // Uses the night style when nightMode is true and the day style otherwise.
        if (themeApplier != null) {
            if (nightMode) {
                themeApplier.applyTheme(R.style.NightTheme);
            } else {
                themeApplier.applyTheme(R.style.DayTheme);
            }
        }
    }

    public XuebaApplication getXuebaApplication() {
        // The cast throws ClassCastException if the application context is not a XuebaApplication.
        return (XuebaApplication) getApplicationContext();
    }

    public User getCurrentUser() {
        // Returns whatever AccountManager holds for the current account.
        return AccountManager.getInstance(this).getUser();
    }

    /**
     * 全局接收器
     */
    public class GlobleReceiver extends BroadcastReceiver {
        /**
         * Guards register and unregister so that repeated calls neither add a second filter nor
         * unregister twice.
         */
        boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no action is ignored.
            String action = intent.getAction();
            if (null != action) {
                logger.debug(action);
                // Each instance decides for itself: on LOGOUT every open BaseActivity finishes
                // except a LoginActivity; SLEEP_NOTIF spares only SleepAlarmingActivity,
                // GETUP_NOTIF only GetUpAlarmingActivity, STUDY_NOTIF only NotifActivity, while
                // STUDY_START finishes all of them.
                if ("com.valbelix.xueba.action.br.LOGOUT".equals(action)) {
                    // 当前账号被注销
                    if (!(BaseActivity.this instanceof LoginActivity))
                        BaseActivity.this.finish();
                } else if ("com.valbelix.xueba.action.br.SLEEP_NOTIF".equals(action)) {
                    // 当前是休息模式
                    if (!(BaseActivity.this instanceof SleepAlarmingActivity))
                        BaseActivity.this.finish();
                } else if ("com.valbelix.xueba.action.br.GETUP_NOTIF".equals(action)) {
                    // 当前是起床提醒模式
                    if (!(BaseActivity.this instanceof GetUpAlarmingActivity))
                        BaseActivity.this.finish();
                } else if ("com.valbelix.xueba.action.br.STUDY_START".equals(action)) {
                    // 学习倒计时开始
                    BaseActivity.this.finish();
                } else if ("com.valbelix.xueba.action.br.STUDY_NOTIF".equals(action)) {
                    // 学习被打断
                    // 学习打断界面不关闭
                    if (!(BaseActivity.this instanceof NotifActivity))
                        BaseActivity.this.finish();
                } else if ("com.valbelix.xueba.action.br.LOGIN".equals(action)) {
                    // 重新登录
                    onLogin();
                } else if ("com.valbelix.xueba.action.br.NIGHT_MODE".equals(action)) {
                    // Re-reads the current mode rather than toggling, so a repeated broadcast
                    // leaves the theme unchanged.
                    refreshNightMode();
                }
            }
        }

        /**
         * 注册接收广播
         */
        public void register() {
            // The flag is set before registering, so a nested second call does nothing.
            if (!registered) {
                registered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.valbelix.xueba.action.br.LOGIN");
                filter.addAction("com.valbelix.xueba.action.br.LOGOUT");
                // 计划任务中断广播(休息模式和起床提醒模式)
                filter.addAction("com.valbelix.xueba.action.br.SLEEP_NOTIF");
                filter.addAction("com.valbelix.xueba.action.br.GETUP_NOTIF");
                // 学习倒计时开始广播
                filter.addAction("com.valbelix.xueba.action.br.STUDY_START");
                // 学习被打断广播
                filter.addAction("com.valbelix.xueba.action.br.STUDY_NOTIF");
                // 昼夜模式切换广播
                filter.addAction("com.valbelix.xueba.action.br.NIGHT_MODE");
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process,
                // not system-wide ones.
                LocalBroadcastManager.getInstance(BaseActivity.this)
                        .registerReceiver(this, filter);
            }
        }

        /**
         * 取消接收广播
         */
        public void unregister() {
            // Does nothing if register was never called or unregister has already run.
            if (registered) {
                registered = false;
                LocalBroadcastManager.getInstance(BaseActivity.this)
                        .unregisterReceiver(this);
            }
        }
    }
}
