/*
 * Shows one row per app with its icon, label and a detail line of daily use time and use
 * frequency. The list starts empty and is filled through the base adapter's refresh or addItems.
 * getView recycles rows through a view holder stored as the row's tag.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.AppUsage;
import com.valbelix.xueba.util.TimeUtil;

import java.util.ArrayList;

public class MonitorAdapter extends BaseListAdapter {

	public MonitorAdapter(Context context) {
		super(context, new ArrayList<AppUsage>());
	}
	
	/**
	 * Joins the duration, formatted as two zero-padded fields, then a slash, the frequency and the
	 * 次 suffix.
	 */
	public String formatTimeAndCount(AppUsage appUsage) {
		StringBuilder builder = new StringBuilder();
		builder.append(TimeUtil.formatDuration("%02d:%02d", appUsage.dayUseTime));
		builder.append("/");
		builder.append(appUsage.dayUseFrequency);
		builder.append("次");
		return builder.toString();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MonitorViewHolder viewHolder;
		// Only a new row is inflated and has its child views looked up once; a recycled row reuses
		// the holder from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_monitor, parent, false);
			viewHolder = new MonitorViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_monitor_app_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.item_monitor_app_name);
			viewHolder.detail = (TextView) convertView.findViewById(R.id.item_monitor_detail);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MonitorViewHolder) convertView.getTag();
		}
		
		AppUsage appUsage = (AppUsage) getItem(position);
		viewHolder.icon.setImageDrawable(appUsage.icon);
		viewHolder.name.setText(appUsage.label);
		// A frequency of zero shows the dashed placeholder instead of a zero duration.
		if (appUsage.dayUseFrequency == 0) {
			viewHolder.detail.setText("--:--/--");
		} else {
			viewHolder.detail.setText(formatTimeAndCount(appUsage));
		}
		return convertView;
	}
	
	private static class MonitorViewHolder {
		ImageView icon;
		TextView name;
		TextView detail;
	}

}
