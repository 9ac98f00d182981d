package com.valbelix.xueba.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.database.AlarmDaoImpl;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.view.SwitchButton;

import java.util.ArrayList;

/**
 * The sleep alarms (type 1) of SleepAlarmsActivity, one row each: time, repeat days and an on/off
 * switch that saves and reschedules the alarm.
 */
class AlarmListAdapter extends BaseListAdapter implements SwitchButton.OnCheckedChangeListener {
	private SleepAlarmsActivity activity;

	AlarmListAdapter(Context context, SleepAlarmsActivity activity) {
		super(context, new ArrayList());
		this.activity = activity;
	}

	/**
	 * Null for a position outside the list.
	 */
	public Alarm getAlarm(int position) {
		return (Alarm) getItem(position);
	}

	/**
	 * Reloads the sleep alarms from the database.
	 */
	public void refresh() {
		refresh(AlarmDaoImpl.getInstance(context).queryAlarms(1));
	}

	public void release() {
		items.clear();
		activity = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_alarm, parent, false);
		}
		Alarm alarm = getAlarm(position);
		((TextView) convertView.findViewById(R.id.digital_clock))
				.setText(String.format("%02d:%02d", alarm.hour, alarm.minute));
		((TextView) convertView.findViewById(R.id.alarm_item_weekday))
				.setText(alarm.daysOfWeek.describe(context, true));
		convertView.findViewById(R.id.divide)
				.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
		SwitchButton switchButton = (SwitchButton) convertView.findViewById(R.id.switch_button);
		// The listener is attached after the state is restored, so a recycled row saves nothing.
		switchButton.setOnCheckedChangeListener(null);
		switchButton.setTag(alarm);
		switchButton.setChecked(alarm.enabled);
		switchButton.setOnCheckedChangeListener(this);
		return convertView;
	}

	@Override
	public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
		Alarm alarm = (Alarm) switchButton.getTag();
		alarm.enabled = isChecked;
		long time = AlarmScheduler.setAlarm(context, alarm);
		long diff = time - System.currentTimeMillis();
		if (isChecked && diff > 0) {
			ToastHelper.showToast(context, AlarmScheduler.buildSnoozeMessage(diff, 1));
		}
	}
}
