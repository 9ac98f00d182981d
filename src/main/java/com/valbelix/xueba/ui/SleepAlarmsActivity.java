/*
 * Lists alarms through AlarmListAdapter and lets the user delete one from a long-press context
 * menu. onCreateContextMenu adds the delete item only for an alarm whose id is not -1.
 * onContextItemSelected maps the same adjusted position back to the alarm, deletes it through
 * AlarmScheduler and refreshes the list. The adapter is refreshed on every resume and released on
 * destroy.
 */
package com.valbelix.xueba.ui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.view.TitleView;

public class SleepAlarmsActivity extends BaseActivity {

	TitleView titleView;
	ListView listView;
	
	AlarmListAdapter adapter;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // List positions count header views, so the header count is subtracted to get the adapter
        // index; with one header, list position 3 maps to adapter index 2.
        int position = info.position - listView.getHeaderViewsCount();
        Alarm alarm = adapter.getAlarm(position);
        if (alarm != null) {
            switch (item.getItemId()) {
                case 1:
                    // 删除alarm
                    AlarmScheduler.deleteAlarm(this, alarm.alarmId);
                    adapter.refresh();
                    break;
                default:
                    break;
            }
        }
		return super.onContextItemSelected(item);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903057);

        titleView = (TitleView) findViewById(R.id.title);
        titleView.setOnLeftClickListener(new AlarmsTitleListener(this));

        listView = (ListView) findViewById(R.id.list_view);
        adapter = new AlarmListAdapter(this,this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AlarmItemClickListener(this));

        registerForContextMenu(listView);
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    int position = info.position - listView.getHeaderViewsCount();
	    Alarm alarm = adapter.getAlarm(position);
	    // An alarmId of -1 is the same value SleepOptionActivity treats as an alarm not yet added,
	    // so such an entry gets no delete item.
	    if(alarm != null && alarm.alarmId != -1) {
	        menu.add(0, 1, 0, "删除");
	    }
		super.onCreateContextMenu(menu, view, menuInfo);
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	adapter.release();
    	adapter = null;
    	listView = null;
    }
    
    @Override
    protected void onResume() {
       super.onResume();
       // Refreshing on every resume picks up changes made while this screen was hidden.
       adapter.refresh();
    }
    
}
