package com.valbelix.xueba.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.valbelix.xueba.entity.Alarm;

/**
 * A row of SleepAlarmsActivity opens SleepOptionActivity on that alarm; a row that holds no alarm
 * opens it to create one.
 */
class AlarmItemClickListener implements AdapterView.OnItemClickListener {
	private final SleepAlarmsActivity activity;

	AlarmItemClickListener(SleepAlarmsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Alarm alarm = activity.adapter.getAlarm(position - activity.listView.getHeaderViewsCount());
		Intent intent = new Intent(activity, SleepOptionActivity.class);
		if (alarm != null) {
			intent.putExtra("intent_alarm", alarm);
		}
		activity.startActivity(intent);
	}
}
