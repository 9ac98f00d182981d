/*
 * Keeps a DigitalClock view in step with system time. The clock view is looked up and set in
 * onPostCreate. A receiver for time-tick and time-change broadcasts is registered on each resume
 * and removed on each pause. Each broadcast, like each resume, sets the clock to the current time
 * in milliseconds.
 */
package com.valbelix.xueba.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.valbelix.xueba.R;
import com.valbelix.xueba.view.DigitalClock;

public class BaseDigitalClockActivity extends BaseActivity {
	private DigitalClock clock = null;
	private TimeTickReceiver tickReceiver;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// A subclass must call setContentView with a layout holding R.id.digital_clock before this
		// runs; otherwise clock is null and the next line throws.
		clock = (DigitalClock) findViewById(R.id.digital_clock);
		
		clock.setTimeMillis(System.currentTimeMillis());
		
		tickReceiver = new TimeTickReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Ticks are not received while paused, so the clock is set again here to skip the minutes
		// it missed.
		clock.setTimeMillis(System.currentTimeMillis());
		if (tickReceiver != null) {
			tickReceiver.register();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with register in onResume, so the receiver is only active while the activity is in
		// the foreground.
		if (tickReceiver != null) {
			tickReceiver.unregister();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 系统时间变化广播接收者
	 */
	class TimeTickReceiver extends BroadcastReceiver {
		boolean registered = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			logger.info(action);
			// Ignores which action arrived: a minute tick and a manual time change both just set
			// the clock to the current time.
			clock.setTimeMillis(System.currentTimeMillis());
		}

		/**
		 * 注册接收广播
		 */
		public void register() {
			if (!registered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.addAction(Intent.ACTION_TIME_TICK);
				// Registered in code because ACTION_TIME_TICK is only delivered to receivers
				// registered at run time.
				BaseDigitalClockActivity.this.registerReceiver(this, filter);
				registered = true;
			}
		}

		/**
		 * 取消接收广播
		 */
		public void unregister() {
			if (registered) {
				BaseDigitalClockActivity.this.unregisterReceiver(this);
				registered = false;
			}
		}

	}

}
