/*
 * Opens the alarm editor for the tapped row, passing the Alarm as a parcelable under extra_alarm
 * along with the list's alarm type.
 */
package com.valbelix.xueba.ui.tools;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.util.IntentExtras;

class AlarmsItemClickListener implements AdapterView.OnItemClickListener {
    final AlarmsActivity activity;

    AlarmsItemClickListener(AlarmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The list position includes header views, so they are subtracted to index the adapter;
        // for example, with one header, tapping position 3 reads adapter item 2.
        Alarm alarm = (Alarm) activity.adapter
                .getItem(position - activity.listView.getHeaderViewsCount());
        // When the adapter yields no alarm, no editor is started.
        if (alarm == null)
            return;

        Intent intent = new Intent(activity, AlarmOptionActivity.class);
        IntentExtras.putParcelable(intent, "extra_alarm", alarm);
        intent.putExtra("extra_alarm_type", activity.alarmType);
        activity.startActivity(intent);
    }
}
