/*
 * Text view that counts down to an alarm time and hides itself once the time passes. setAlartTime
 * cancels any pending update before refreshing, so only one chain runs; formatting the remaining
 * time reschedules run, which refreshes again until the time passes or stopRefresh is called.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class AlarmCountDownView extends TextView implements Runnable {
	public static long secondMillis = 1000l;
	public static long minuteMillis = 60l * secondMillis;
	public static long hourMillis = 60l * minuteMillis;
	public static long dayMillis = 24l * hourMillis;

	/**
	 * -1 means no alarm: the current time is always later, so refresh hides the view.
	 */
	long alarmTime = -1;// 闹铃设定时间

	public AlarmCountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {

	}

	public void setAlartTime(long time) {
		this.alarmTime = time;
		stopRefresh();
		refresh();
	}

	public void refresh() {
		long now = System.currentTimeMillis();
		if (now > alarmTime) {
			setVisibility(View.GONE);
			stopRefresh();
		} else {
			setVisibility(View.VISIBLE);
			setText(formatCountDown(alarmTime - now));
		}
	}

	public String formatCountDown(long countDown) {
		int delay = 0;

		int day = (int) (countDown / dayMillis);
		int hour = (int) ((countDown % dayMillis) / hourMillis);
		int minute = (int) ((countDown % hourMillis) / minuteMillis);
		int second = (int) ((countDown % minuteMillis) / secondMillis);

		StringBuilder builder = new StringBuilder();

		if (day > 0) {
			builder.append(day).append("天");

			if (hour > 0) {
				builder.append(hour).append("小时");
				// The delay matches the smallest unit shown; e.g. 90061000 ms is 1 day 1 hour 1
				// min 1 s, shown as 1天1小时后提醒 and rechecked an hour later.
				delay = (int) hourMillis;
			} else if (minute > 0) {
				builder.append(minute).append("分");
				delay = (int) minuteMillis;
			} else {
				builder.append(second).append("秒");
				delay = (int) secondMillis;
			}
		} else if (hour > 0) {
			builder.append(hour).append("小时");

			if (minute > 0) {
				builder.append(minute).append("分");
				delay = (int) minuteMillis;
			} else {
				builder.append(second).append("秒");
				delay = (int) secondMillis;
			}
		} else {
			if (minute > 0) {
				builder.append(minute).append("分");
			}
			builder.append(second).append("秒");
			delay = (int) secondMillis;
		}
		builder.append("后提醒");

		// Because scheduling happens here, any call to formatCountDown queues another refresh.
		postDelayed(this, delay);

		return builder.toString();
	}

	public void stopRefresh() {
		removeCallbacks(this);
	}

	@Override
	public void run() {
		refresh();
	}
}
