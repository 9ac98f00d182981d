/*
 * Shows the sleep detection screen while SleepingService runs and lets the user give up or leave.
 * onCreate reads where it was opened from: a from of 1 shows fixed texts, and any other value
 * shows the time two hours after the saved sleep start. The service binding and the wake task last
 * for the whole activity, while the clock ticker runs only between onResume and onPause. giveUp
 * resets the status to 1, cancels notification 1001, sends the DETECT_GIVEUP intent and opens
 * SleepFailedActivity with the alarm when one is set.
 */
package com.valbelix.xueba.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.SleepingService;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.view.DigitalClock;

/**
 * 睡觉检测Activity<br />
 */
public class SleepingActivity extends BaseActivity {
    Button actionButton;
    SleepingTicker ticker;
    DigitalClock clock;
    TextView timeText;
    SleepingWakeTask wakeTask;

    SleepingService sleepingService;

    /**
     * onCreate overwrites this with the from extra, or -1 when it is missing, as in the intent
     * built by startSleep; only -1 asks for confirmation before giving up.
     */
    int from = 1;
    Alarm alarm = null;
    
    boolean serviceBound = false;
    
    private ServiceConnection serviceConnection = new SleepingServiceConnection(this);

    /**
     * 放弃睡觉
     */
    public final void giveUp() {
    	AppStatus.setStatus(this, 1);
    	NotificationHelper.updateTopLessonNotification(this);
    	NotificationHelper.cancelNotification(this, 1001);
        startService(new Intent("com.valbelix.xueba.action.DETECT_GIVEUP"));
        Intent intent = new Intent(this, SleepFailedActivity.class);
        if (alarm != null)
        	intent.putExtra("intent_alarm", alarm);
        startActivity(intent);
        finish();
    }
    
    public void onBtnGiveup(View view) {
        // With from -1 the user confirms in a dialog before giveUp runs; any other value just
        // returns to MainActivity without ending detection.
        if (from == -1) {
        	new AlertDialog.Builder(this)
            .setTitle(2131099730)
            .setMessage(2131099843)
            .setPositiveButton(getString(2131099731), new GiveUpConfirmListener(this))
            .setNegativeButton(getString(2131099732), null).create().show();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2130903061);

        clock = (DigitalClock) findViewById(R.id.clock);
        
        actionButton = (Button) findViewById(R.id.btn_giveup);
        timeText = (TextView) findViewById(R.id.hidden_time_text);
        
        Intent intent = getIntent();
        if (intent != null) {
	        from = intent.getIntExtra("from", -1);
	        if (from == 1) {
	        	actionButton.setText(2131099837);
	        	timeText.setText(2131099841);
	        } else {
	        	// The end time is the saved sleep start plus 7200000 ms, falling back to now when
	        	// nothing is saved; a start at 22:30 shows 00:30.
	        	long time = PreferenceHelper.getInstance(this).getLong("start_sleep_time_mill", System.currentTimeMillis()) + 7200000L;
	        	actionButton.setText(2131099842);
	            timeText.setText(new StringBuilder(String.valueOf(ToastHelper.formatTime("HH:mm", time)))
	            	.append(getString(2131099844)).toString());
	        }
        }

        wakeTask = new SleepingWakeTask(this);
        wakeTask.start();

        bindService(new Intent().setClass(this, SleepingService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wakeTask.stop();

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // ticker is created in onResume, and onPause only follows a resume, so it is set here.
        ticker.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        clock.setTimeMillis(System.currentTimeMillis());

        // The clock is reset to now and a new ticker started on each resume, so the shown time
        // jumps to the present after a pause.
        ticker = new SleepingTicker(this);
        ticker.start();
    }

}
