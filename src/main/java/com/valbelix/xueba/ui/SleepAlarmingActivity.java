/*
 * Shows the bedtime alarm screen over the lock screen and lets the user either start sleep
 * detection or postpone the reminder. onCreate reloads the alarm from the database using the id in
 * the intent extra, starts two timers, and calls updateViews, which chooses the controls to show
 * from the stored app status. onBtnOk goes through the static startSleep, which records state in
 * preferences, stops the alert service and starts the detection service. onBtnSnooze sets status
 * 2, schedules a snooze five minutes ahead, posts an ongoing notification that reopens this
 * screen, and stops the alert. onDestroy stops both timers, and unbinds the service only when
 * updateViews bound it.
 */
package com.valbelix.xueba.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.AlarmService;
import com.valbelix.xueba.R;
import com.valbelix.xueba.db.DatabaseHelper;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.view.DigitalClock;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 早睡闹钟Activity
 */
public class SleepAlarmingActivity extends BaseActivity {
    /**
     * Both timers are created in onCreate and stopped and nulled in onDestroy; the null checks
     * there cover the early finish when the intent carries no alarm.
     */
    SleepAlarmTimer timeoutTask;
    RingTimer ringTask;

    protected DigitalClock clock;
    /**
     * Holds the database copy of the alarm, not the parcel from the intent; updateViews and both
     * buttons read it, so it must be set before updateViews runs.
     */
    protected Alarm alarm;

    View snoozeControls;
    TextView snoozeTimeText;
    ImageView modeIcon;
    
    AlarmService alarmService;
    /**
     * Set by updateViews right after bindService; onDestroy unbinds only while it is true and then
     * clears it.
     */
    boolean serviceBound = false;
    
    private ServiceConnection serviceConnection = new AlarmServiceConnection(this);

    /**
     * 启动睡觉检测
     * @param alarm Alarm
     */
    public static void startSleep(Context activity, Alarm alarm, boolean openSleeping) {
    	// 启动睡觉检测
    	AppStatus.setStatus(activity, 3);
    	// The start time is saved so SleepingActivity can show when detection ends, which it
    	// computes as this value plus 7200000 ms.
    	PreferenceHelper.getInstance(activity).putLong("start_sleep_time_mill", System.currentTimeMillis());
    	// setSnooze gets -1 for both id and time here, unlike onBtnSnooze, which passes the alarm
    	// id and a time five minutes ahead.
    	AlarmScheduler.setSnooze(activity, -1, -1L);
    	PreferenceHelper.getInstance(activity).putInt("alarm_id", alarm.id);
    	// The ringing alert is stopped through its action intent before the detection service is
    	// started with the alarm as an extra.
    	activity.stopService(new Intent("com.valbelix.xueba.action.ALARM_ALERT"));
    	Intent sleepIntent = new Intent("com.valbelix.xueba.action.DETECT_START");
    	sleepIntent.putExtra("alarm", alarm);
    	activity.startService(sleepIntent);
     	NotificationHelper.updateTopLessonNotification(activity);
    	// 跳转到SleepingActivity
     	if (openSleeping) {
            Intent sleepingIntent = new Intent(activity, SleepingActivity.class);
            // NEW_TASK is required because the Context passed in need not be an Activity, and
            // starting an activity from a non-Activity context without it fails.
            sleepingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(sleepingIntent);
	    }
    }
    
    /**
     * 更新界面
     */
    private void updateViews() {
        // Status 5 binds AlarmService and shows the snooze controls only when the alarm allows
        // delay; status 2 hides them and shows the pending snooze time; any other status only
        // updates the mode icon.
        int state = AppStatus.getStatus(this);
        if (state == 5) {
            // 绑定AlarmService
            bindService(new Intent().setClass(this, AlarmService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
            if (alarm.delay)
            	snoozeControls.setVisibility(View.VISIBLE);
            else
            	snoozeControls.setVisibility(View.GONE);
            serviceBound = true;
        } else if (state == 2) {
        	snoozeControls.setVisibility(View.GONE);
        	long hiddenTime = PreferenceHelper.getInstance(this).getLong("pre_snooze_time", -2L);
	    	// The -2 default and the future check keep a missing or already passed snooze time off
	    	// the screen; a time stored one minute ago is skipped.
	    	if (hiddenTime > 0 && hiddenTime > System.currentTimeMillis()) {
	    	    snoozeTimeText.setText(new StringBuilder(String.valueOf(ToastHelper.formatTime("HH:mm", hiddenTime)))
                    .append(getString(2131099831)).toString());
	    	}
        }
    	
    	// Mode 1 gets one icon and every other mode value gets the other.
    	if (alarm.mode == 1)
    		modeIcon.setImageResource(2130837508);
        else
        	modeIcon.setImageResource(2130837507);
    }
    
    /**
     * 确定事件处理
     * @param view
     */
    public void onBtnOk(View view) {
    	// 启动睡觉检测
    	SleepAlarmingActivity.startSleep(this, alarm, true);
    	finish();
    }
    
    /**
     * 稍后按钮事件处理
     * @param view
     */
    public void onBtnSnooze(View view) {
    	// 启动稍后提醒
    	AppStatus.setStatus(this, 2);
    	// 300000 ms is five minutes, matching the 5 passed to the ticker text below; pressing at
    	// 22:00 puts 22:05 in the notification text.
    	long hiddenMillis = System.currentTimeMillis() + 300000L;
    	AlarmScheduler.setSnooze(this, alarm.id, hiddenMillis);
    	
        // 添加通知点击时打开的activity
    	Intent hideIntent = new Intent(this, SleepAlarmingActivity.class);
    	// The notification reopens this activity with the alarm under the same extra key onCreate
    	// reads, so it is reloaded from the database on reopening.
    	hideIntent.putExtra("intent_alarm", alarm);
        // 设定Notification
    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, hideIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification alert = new Notification(2130837592,
        		String.format(getString(2131099832), Integer.valueOf(5)),
                System.currentTimeMillis());
        alert.setLatestEventInfo(this, getString(2131099833),
				new StringBuilder(String.valueOf(
						new SimpleDateFormat("HH:mm").format(new Date(hiddenMillis))))
						.append(getString(2131099834)).toString(), pendingIntent);
        // The ongoing flag keeps the notification from being swiped away; it is posted under id
        // 1000, so a later notify with that id replaces it.
        alert.flags |= Notification.FLAG_ONGOING_EVENT;
        nm.notify(1000, alert);
    	// 关闭提醒
    	stopService(new Intent("com.valbelix.xueba.action.ALARM_ALERT"));
    	finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 共享的alarm
        alarm = this.getIntent().getParcelableExtra("intent_alarm");
        // Without an alarm extra the screen closes at once; onDestroy still runs and finds both
        // timers null and the service unbound.
        if (alarm == null) {
        	finish();
        	return;
        }
        // Only the id from the parcel is used; every other field is re-read from the database.
        alarm = DatabaseHelper.getInstance(this).getAlarm(alarm.id);
        
        // requestWindowFeature must be called before setContentView or Android throws; the window
        // flags make the screen show over the keyguard, wake the display and keep it on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(2130903056);

        snoozeTimeText = (TextView) findViewById(R.id.hidden_time_text);
        modeIcon = (ImageView) findViewById(R.id.action_mode_icon);
        
        clock = (DigitalClock) findViewById(R.id.clock);
        clock.setTimeMillis(System.currentTimeMillis());
        
        // 底部按钮
   		snoozeControls = findViewById(R.id.bottom_controls);

        timeoutTask = new SleepAlarmTimer(this);
        timeoutTask.start();

        ringTask = new RingTimer(this);
        ringTask.start();
       
        updateViews();

        sendBroadcast(new Intent("com.valbelix.xueba.receiver.UPDATE_DAY"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (timeoutTask != null) {
        	timeoutTask.stop();
        	timeoutTask = null;
        }

        if (ringTask != null) {
        	ringTask.stop();
        	ringTask = null;
        }

        if (serviceBound) {
        	unbindService(serviceConnection);
        	serviceBound = false;
        }

    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent re-runs updateViews against the current status, but the alarm is not
        // re-read from the new intent.
        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
