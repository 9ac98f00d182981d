/*
 * Shown from a study reminder. It compares the study time from AppUtils.countNextDayStudy with the
 * cached average from NotifReceiver, picks one of two string templates, and fills both durations
 * into it as coloured HTML. It also records an analytics event tagged with the current time
 * rounded down to a 20-minute slot. The OK button only closes the screen. The start button reopens
 * SplashActivity with a study flag and closes this one.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.valbelix.xueba.NotifReceiver;
import com.valbelix.xueba.R;
import com.valbelix.xueba.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;

public class NotifActivity extends BaseActivity {
	TextView messageView;
	
	/**
	 * Takes seconds and drops leftover seconds by integer division. For example, 3725 s gives 62
	 * min, rendered as 1 hour and 2 minutes, each number in red and wrapped in line breaks.
	 */
	private static String formatHtmlDuration(int duration) {
		int min = duration / 60;
		StringBuilder sb = new StringBuilder();
		sb.append("<br />");
		sb.append("<font color='#be2e2d'>");
		sb.append(min / 60);
		sb.append("</font>");
		sb.append("小时");
		sb.append("<font color='#be2e2d'>");
		sb.append(min % 60);
		sb.append("</font>");
		sb.append("分钟");
		sb.append("<br />");
		return sb.toString();
	}
	
	public void onBtnOk(View v) {
		finish();
	}
	
	public void onBtnStart(View v) {
		Intent ii = new Intent(this, SplashActivity.class);
		ii.putExtra("study", true);
		startActivity(ii);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_notif);
		messageView = (TextView) findViewById(R.id.text_msg);
		String StudyMessageFormat = null;
		final int todayDuration = (int) AppUtils.countNextDayStudy(this);
		final int averageDuration = NotifReceiver.getCachedStudyAverage(this);
    	// A tie counts as reaching the average, so the over template is used when today equals the
    	// average.
    	if (todayDuration < averageDuration) {
    		StudyMessageFormat = getString(R.string.study_message_format);
    	} else {
    		StudyMessageFormat = getString(R.string.study_message_over_format);
    	}
    	// Both templates receive the formatted average first and today's time second.
    	messageView.setText(Html.fromHtml(String.format(StudyMessageFormat, formatHtmlDuration(averageDuration),
				formatHtmlDuration(todayDuration))));
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		HashMap<String, String> map = new HashMap<String, String>();
		StringBuilder time = new StringBuilder();
		
		// Round the minute down to a 20-minute slot
		String minute;
		if (m >= 20) {
			if (m >= 40) {
				minute = "40";
			} else {
				minute = "20";
			}
		} else {
			minute = "00";
		}
		// The hour is not zero-padded. For example, 9:47 is logged as 9:40 and 14:05 as 14:00.
		time.append(String.valueOf(h)).append(":").append(minute);
		map.put("time", time.toString());
		MobclickAgent.onEvent(this, "xueba_notif", map);
	}

}
