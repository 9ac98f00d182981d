/*
 * Shows a home dashboard with three buttons that open the sleep alarm, countdown and apps screens,
 * logging one analytics event per click. It also has two labels that are rebuilt on every resume.
 * One shows the time of the next alarm, but only if that alarm fires before the end of today. The
 * other shows the days left until the first lesson after sorting. onCreate binds the views once,
 * and onResume reads fresh data from AlarmScheduler and the account DAO each time the screen
 * returns.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valbelix.lib.CommonBaseActivity;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.DateUtils2;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.ui.tools.AppsActivity;
import com.valbelix.xueba.ui.tools.CountDownActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class DashboardActivity extends CommonBaseActivity implements
        View.OnClickListener {
	TextView alarmTimeView;
	TextView daysLeftView;
	public void notifSetting(View view){
		Intent intent = new Intent(this, NotifSettingActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_alarm:
			Intent alarmIntent = new Intent(this, SleepAlarmsActivity.class);
			startActivity(alarmIntent);
			MobclickAgent.onEvent(this, "item_click_sleep");
			break;
		case R.id.btn_countdown:
			Intent countdownIntent = new Intent(this, CountDownActivity.class);
			startActivity(countdownIntent);
			MobclickAgent.onEvent(this, "item_click_daoshu");
			break;
		case R.id.btn_plans:
			Intent plansIntent = new Intent(this, AppsActivity.class);
			startActivity(plansIntent);
			MobclickAgent.onEvent(this, "item_click_apps");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_home);
        findViewById(R.id.btn_alarm).setOnClickListener(this);
        findViewById(R.id.btn_countdown).setOnClickListener(this);
        findViewById(R.id.btn_plans).setOnClickListener(this);
        alarmTimeView = (TextView) findViewById(R.id.home_alarm_time);
        daysLeftView = (TextView) findViewById(R.id.home_days_left);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Alarm alarm = AlarmScheduler.findNextAlarm(this, 1);
		if(alarm != null){
			long time = AlarmScheduler.computeTriggerTime(alarm);
			// The calendar is set back to midnight at the start of today, so adding 24 hours gives
			// midnight tonight.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Only alarms that fire before tonight's midnight are shown. For example, an alarm at
			// 23:30 today shows "23:30", while one at 07:00 tomorrow clears the label.
			if(time < cal.getTimeInMillis() + 24 * 3600 * 1000)
				alarmTimeView.setText(ToastHelper.formatTime("HH:mm", time));
			else
				alarmTimeView.setText("");
		}else
			alarmTimeView.setText("");
		
		List<Lesson> lessons = DaoProvider.getAccountDao(this).getAllLessons();
		if(lessons.size() != 0){
			// After sorting by Lesson's natural ordering, only the first element's date is used.
			Collections.sort(lessons);
			try {
				// A positive result shows as "N天", zero shows "今天", and a negative result clears
				// the label.
				long daysleft = DateUtils2.daysUntilRecurring(lessons.get(0).date, 0);
				if(daysleft > 0)
					daysLeftView.setText(String.valueOf(daysleft) + "天");
				else if(daysleft == 0){
					daysLeftView.setText("今天");
				}else{
					daysLeftView.setText("");
				}
			} catch (ParseException e) {
				// When the date fails to parse, the label keeps whatever text it had from the
				// previous resume.
				e.printStackTrace();
			}
		}else
			daysLeftView.setText("");
		// The list returned by the DAO is emptied once both labels are set.
		lessons.clear();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
