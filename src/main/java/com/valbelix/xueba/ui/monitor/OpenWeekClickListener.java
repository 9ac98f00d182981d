/*
 * Click listener that opens MonitorWeekActivity, using the context field of the FragmentAllDayList
 * it holds both to build the intent and to start it.
 */
package com.valbelix.xueba.ui.monitor;

import android.content.Intent;
import android.view.View;

class OpenWeekClickListener implements View.OnClickListener {
	final FragmentAllDayList list;

	OpenWeekClickListener(FragmentAllDayList list) {
		this.list = list;
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent(list.context, MonitorWeekActivity.class);
		list.context.startActivity(it);
	}
}
