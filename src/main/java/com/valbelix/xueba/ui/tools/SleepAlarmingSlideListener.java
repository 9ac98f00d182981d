/*
 * When a slide completes, starts sleep mode for the activity's current alarm and then closes the
 * alarming screen. Partial slides are ignored.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.config.StudyUtils;
import com.valbelix.xueba.view.SlideView;

class SleepAlarmingSlideListener implements SlideView.OnSlideListener {
	final SleepAlarmingActivity activity;

	SleepAlarmingSlideListener(SleepAlarmingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSlide(int alpha) {
	}

	@Override
	public void onSlideComplete() {
		StudyUtils.startSleepMode(this.activity, this.activity.alarm);
		this.activity.finish();
	}
}
