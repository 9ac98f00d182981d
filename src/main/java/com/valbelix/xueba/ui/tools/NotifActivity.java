/*
 * Shows a fired alarm over the lock screen and lets the user dismiss it by sliding. onCreate takes
 * the alarm from the "extra_alarm" extra and finishes at once if it is absent. Otherwise it builds
 * the views, registers ActionReceiver and calls refreshState, which binds to AlarmService or shows
 * the pending snooze time depending on the stored app status. Countdown broadcasts update the hint
 * through updateCountdown, and a completed slide stops AlarmService. onDestroy unregisters the
 * receiver and unbinds the service if it was bound.
 */
package com.valbelix.xueba.ui.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.config.StudyUtils;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.model.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.service.AlarmService;
import com.valbelix.xueba.ui.BaseDigitalClockActivity;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.view.SlideView;
import com.umeng.analytics.MobclickAgent;

public class NotifActivity extends BaseDigitalClockActivity implements SlideView.OnSlideListener {

    /**
     * Fixed in onCreate; onNewIntent reruns refreshState but does not read a new alarm from the
     * new intent.
     */
    protected Alarm alarm;

    protected TextView hintText;
    protected TextView customHintText;
    protected ImageView hintImage;
    protected SlideView slideView;

    protected AlarmService alarmService;
    /**
     * Set when refreshState binds, so onDestroy unbinds only a connection that was actually made.
     */
    protected boolean serviceBound = false;
    protected ActionReceiver receiver;

    private ServiceConnection serviceConnection = new NotifServiceConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarm = getIntent().getParcelableExtra("extra_alarm");
        if (alarm == null) {
            finish();
        } else {
            MobclickAgent.setDebugMode(false);
            MobclickAgent.onError(this);

            // 设置窗口属性
            Window window = getWindow();
            window.setType(2004);
            // These flags let the screen appear above the keyguard, dismiss it, and switch the
            // display on when the alarm fires.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

            // Views must exist before refreshState, which may write to hintText.
            setupViews();

            receiver = new ActionReceiver();
            receiver.registerActions();
            refreshState();
        }
    }

    public void setupViews() {
        setContentView(R.layout.activity_alarm_notif);
        slideView = (SlideView) findViewById(R.id.slide_view);
        hintImage = (ImageView) findViewById(R.id.img_hint);
        customHintText = (TextView) findViewById(R.id.custom_txt_hint);
        hintText = (TextView) findViewById(R.id.txt_hint);
        hintText.setOnClickListener(new HintClickListener(this));
        customHintText.setText(alarm.getLabel());

        slideView.setOnSlideListener(this);
        // Only type 3 varies its text: with studyDirectly the slider shows the study length,
        // stored in minutes and converted to seconds for formatting (25 becomes 1500). Types 4 to
        // 7 share one image and text, and other types keep the layout defaults.
        switch (alarm.type) {
            case 3:
                if (alarm.studyDirectly) {
                    slideView.setText("立即学习" + TimeUtil.formatSecondsDuration(alarm.studyDuration * 60));
                } else {
                    slideView.setText("滑动去学习");
                }
                hintImage.setImageResource(R.drawable.ic_jiankang_study);
                break;
            case 4:
                hintImage.setImageResource(R.drawable.ic_jiankang_study);
                slideView.setText("滑动关闭提醒");
                break;
            case 5:
                hintImage.setImageResource(R.drawable.ic_jiankang_study);
                slideView.setText("滑动关闭提醒");
                break;
            case 6:
                hintImage.setImageResource(R.drawable.ic_jiankang_study);
                slideView.setText("滑动关闭提醒");
                break;
            case 7:
                hintImage.setImageResource(R.drawable.ic_jiankang_study);
                slideView.setText("滑动关闭提醒");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshState();
    }

    /**
     * Status 10 binds AlarmService with auto-create. Status 11 shows the snooze time, but only for
     * type 3 and only when the stored time is positive and still in the future; the -2 default
     * means a missing key never passes.
     */
    public void refreshState() {
        int state = AppStatus.getStatus(this);
        if (state == 10) {
            Intent intent = new Intent().setClass(this, AlarmService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        } else if (state == 11) {
            long nextTime = PreferenceHelper.getInstance(this).getLong("pre_snooze_time", -2L);
            if (nextTime > 0 && nextTime > System.currentTimeMillis()) {
                if (alarm.type == 3) {
                    hintText.setText(ToastHelper.formatTime(getString(R.string.alarm_snooze_time), nextTime));
                }
            }
        }
    }

    /**
     * Called from ActionReceiver with the broadcast's count, -1 if absent. Type 3 picks one of
     * three format strings by studyDirectly and snoozeEnabled. A non-direct alarm without snooze,
     * or any other type, hides the hint with INVISIBLE, which keeps its layout space.
     */
    public void updateCountdown(int countdown) {
        if (alarm.type == 3) {
            hintText.setVisibility(View.VISIBLE);
            if (alarm.studyDirectly) {
                if (alarm.snoozeEnabled) {
                    hintText.setText(Html.fromHtml(String.format(getString(R.string.alarm_countdown_study_snooze), countdown)));
                } else {
                    hintText.setText(Html.fromHtml(String.format(getString(R.string.alarm_countdown_study), countdown)));
                }
            } else {
                if (alarm.snoozeEnabled) {
                    hintText.setText(Html.fromHtml(String.format(getString(R.string.alarm_countdown_notif), countdown)));
                } else {
                    hintText.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            hintText.setVisibility(View.INVISIBLE);
        }
    }

    public void openSplash() {
        AlarmScheduler.setSnooze(this, -1, -1L);
        SplashActivity.start(this, 2);
    }

    /**
     * Acts only when snooze is enabled and the status is not already 11, so a second call cannot
     * push the time further out. The next ring is set 300000 ms (5 minutes) ahead, matching the 5
     * passed to the toast text.
     */
    public void snooze() {
        if (alarm.snoozeEnabled && AppStatus.getStatus(this) != 11) {
            AppStatus.setStatus(this, 11);

            long snoozeTime = System.currentTimeMillis() + 300000L;
            AlarmScheduler.setSnooze(this, alarm.id, snoozeTime);
            NotificationHelper.showSnoozeNotification(this, alarm, snoozeTime);
            stopAndFinish();

            ToastHelper.showToast(this, String.format(getString(R.string.alarm_snooze_toast), 5));
        }
    }

    /**
     * Finishing leads to onDestroy, which unbinds the service and unregisters the receiver.
     */
    public void stopAndFinish() {
        AlarmService.stop(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            receiver.unregisterActions();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onSlide(int progress) {

    }

    /**
     * The service is stopped first for every type. Only type 3 then cancels the main notification,
     * sets status 1, and either starts forced study or opens the splash screen.
     */
    @Override
    public void onSlideComplete() {
        stopAndFinish();
        switch (alarm.type) {
            case 3:
                NotificationHelper.cancelMainNotification(this);
                AppStatus.setStatus(this, 1);
                if (alarm.studyDirectly) {
                    // 直接开始学习计划
                    StudyUtils.startForcedStudy(this, alarm);
                } else {
                    openSplash();
                }
                break;
        }
    }

    class ActionReceiver extends BroadcastReceiver {

        /**
         * Guards both register and unregister, since unregistering a receiver that is not
         * registered throws IllegalArgumentException.
         */
        private boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.valbelix.xueba.action.br.COUNTDOWN".equals(action)) {
                    int countdown = intent.getIntExtra("extra_time", -1);
                    updateCountdown(countdown);
                } else if ("com.valbelix.xueba.action.br.NOTIF_TIMEOUT".equals(action)) {

                } else if ("com.valbelix.xueba.action.br.CALL".equals(action)) {
                    // This local alarm comes from the broadcast and hides the field, so the screen
                    // closes when the broadcast's alarm is type 3, whatever type is shown here.
                    Alarm alarm = intent.getParcelableExtra("extra_alarm");
                    if (alarm != null && alarm.type == 3) {
                        finish();
                    }
                }
            }
        }

        public void registerActions() {
            if (!registered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.valbelix.xueba.action.br.COUNTDOWN");
                filter.addAction("com.valbelix.xueba.action.br.NOTIF_TIMEOUT");
                filter.addAction("com.valbelix.xueba.action.br.CALL");
                registerReceiver(this, filter);
                registered = true;
            }
        }

        public void unregisterActions() {
            if (registered) {
                unregisterReceiver(this);
                registered = false;
            }
        }
    }
}
