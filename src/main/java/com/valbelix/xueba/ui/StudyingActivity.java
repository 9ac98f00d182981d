/*
 * Runs an active study session, showing a countdown to the stored study_end_time. On creation it
 * starts StudyTimer and the DETECT_START service, and it offers a give-up that needs confirmation.
 * The activity is its own Runnable and re-posts itself on the handler every second while started,
 * refreshing the countdown.
 */
package com.valbelix.xueba.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.StudyStateStore;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.view.CountDownView;

public class StudyingActivity extends BaseActivity implements Runnable {
	
	StudyTimer studyTimer;
	
	Handler handler;
	CountDownView countDownView;
	int endTime;
	
	// Marks the session as given up and shows the failure screen
	static void giveUp(StudyingActivity activity) {
		// State 1 is stored and the DETECT_GIVEUP service is started before StudyFailedActivity
		// opens in a new task. Notification 2000 is then cancelled and this screen is closed.
		StudyStateStore.setState(activity, 1);
		activity.startService(new Intent("com.valbelix.xueba.service.DETECT_GIVEUP"));
		Intent intent = new Intent(activity, StudyFailedActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		NotificationHelper.cancelNotification(activity, 2000);
		activity.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_study);
		
		countDownView = (CountDownView) findViewById(R.id.count_down_view);
		
		
		studyTimer = new StudyTimer(this);
		
		studyTimer.start();
		
		endTime = PreferenceHelper.getInstance(this).getInt("study_end_time", 0);
		
		// Seconds since the epoch, matching study_end_time. For example, an end of 5000 and a
		// current time of 4400 show 600.
		int currentTime = (int) (ToastHelper.currentTimeMillis() / 1000);
		
		countDownView.setTime(endTime - currentTime);
		
		handler = new Handler();
		
		startService(new Intent("com.valbelix.xueba.service.DETECT_START"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with start in onCreate so the timer stops with the screen.
		studyTimer.stop();
		
	}
	
	public void onBtnOk(View v) {
		// The positive button hands off to GiveUpClickListener; the negative button has no
		// listener and only dismisses the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.action_give_up_title).setMessage("确定要放弃学习吗？")
		.setPositiveButton(getString(R.string.action_give_up), new GiveUpClickListener(this))
		.setNegativeButton(getString(R.string.restart), null)
		.create();
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first tick comes one second after resuming, and onStop cancels it, so the countdown
		// refreshes only while the screen is started.
		handler.postDelayed(this, 1000);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		int currentTime = (int) (ToastHelper.currentTimeMillis() / 1000);
		countDownView.setTime(endTime - currentTime);
		
		// Removing before re-posting leaves a single pending tick. This collapses duplicates, such
		// as when onResume posts again after a pause without a stop.
		handler.removeCallbacks(this);
		handler.postDelayed(this, 1000);
	}
}
