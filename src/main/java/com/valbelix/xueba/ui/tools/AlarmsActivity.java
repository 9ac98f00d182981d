/*
 * Lists the alarms of one type, taken from the extra_alarm_type intent extra, and lets the user
 * add, delete and switch them on or off. Rows come from the loader with id 2, whose AlarmLoader
 * queries the circle store in the background; onLoadFinished hands the result to
 * AlarmAdapter.refresh. The loader is forced to requery in onCreate, in onResume and after each
 * delete, so the list tracks what is stored. Flipping a row's switch saves the new enabled state
 * through AlarmScheduler.setAlarm, after usage-access checks for types 1 and 3 on newer platform
 * versions.
 */
package com.valbelix.xueba.ui.tools;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.UsageAccessUtil;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class AlarmsActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<List> {

	ListView listView;
	AlarmAdapter adapter;
	private TitleView titleView;

	/**
	 * Values 1, 2 and 3 each pick a title; any other value leaves the title unset but is still
	 * passed on to the loader query.
	 */
	int alarmType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_list);
		
		// A missing extra falls back to type 1, the sleep list.
		alarmType = getIntent().getIntExtra("extra_alarm_type", 1);
		
		titleView = (TitleView) findViewById(R.id.title);
		if(alarmType == 1){
			titleView.setTitle(R.string.title_sleep);
		}else if(alarmType == 2){
			titleView.setTitle(R.string.title_get_up);
		}else if(alarmType == 3){
			titleView.setTitle(R.string.title_notif_setting);
		}
		
		titleView.rightButton.setVisibility(View.VISIBLE);
		titleView.rightButton.setImageResource(R.drawable.ic_menu_add);
		titleView.setOnRightClickListener(new AlarmsAddClickListener(this));
		
		listView = (ListView) findViewById(R.id.listview);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		
		adapter = new AlarmAdapter(this);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AlarmsItemClickListener(this));
		
		registerForContextMenu(listView);
		
		applyThemeColors();
		
		showGetUpHint();
		
		// AlarmLoader does not override onStartLoading, so initLoader alone would run no query;
		// forceLoad starts the first load.
		getSupportLoaderManager().initLoader(2, null, this).forceLoad();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Header views count in the menu position but not in the adapter, so they are subtracted
		// before looking up the alarm.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - listView.getHeaderViewsCount();
		Alarm alarm = (Alarm) adapter.getItem(position);
		// The delete item is offered only for alarms with a real id; an alarmId of -1 leaves the
		// menu without it.
		if(alarm != null && alarm.alarmId != -1){
			menu.add(0, 1, 0, "删除");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position - listView.getHeaderViewsCount();
		Alarm alarm = (Alarm) adapter.getItem(position);
		
		if(alarm != null){
			switch (item.getItemId()) {
			case 1:
				// After the delete, the loader is forced so the removed row disappears; getLoader
				// returns null if no loader with id 2 exists yet.
				AlarmScheduler.deleteAlarm(this, alarm.alarmId);
				Loader loader = getSupportLoaderManager().getLoader(2);
				if(loader != null)
					loader.forceLoad();
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the activity comes back to the foreground, so alarms changed while it was
		// hidden are shown.
		Loader loader = getSupportLoaderManager().getLoader(2);
		if(loader != null){
			loader.forceLoad();
		}
	}
	
	private void applyThemeColors() {
		ThemeAttrBinder listAttr = new ThemeAttrBinder(listView);
		listAttr.bind(R.id.divide, R.attr.dividing_line_color);
		listAttr.bind(R.id.item_circle_class, R.attr.page_background_color);
		listAttr.bind(R.id.root, R.attr.item_background_drawable);
		listAttr.bind(R.id.linearlayout, R.attr.item_background_color);
		listAttr.bindTextColor(R.id.digital_clock, R.attr.item_text_color);
		listAttr.bind(R.id.divide, R.attr.dividing_line_color);

		// themeApplier is inherited; the builder collects the attribute bindings that recolour
		// list rows.
		themeApplier = new ThemeBuilder(this)
		.addSetter(listAttr).build();
	}

	public void showGetUpHint(){
		// The hint appears only on the type 2 list and only while the whether_getup_dialog_dismiss
		// preference is still false.
		if(alarmType == 2 
				&& !PreferenceHelper.getInstance(this).getBoolean("whether_getup_dialog_dismiss", false)){
			DialogUtils.showTwoButtonHintRes(this,
					R.string.dialog_btn_sleep_view,
					R.string.dialog_btn_sleep_cancel,
					R.string.dialog_title_hint,
					R.string.dialog_stable_sleep, 
					new AlarmsHelpConfirmListener(this));
		}
	}

	static class AlarmViewHolder{
		TextView weekdayView;
		TextView timeView;
		SwitchButton switchButton;
		View dividerView;
	}
	
	/**
	 * Inner rather than static because onCheckedChanged reads the activity's alarmType and uses it
	 * as a context.
	 */
	class AlarmAdapter extends BaseListAdapter implements SwitchButton.OnCheckedChangeListener {

		public AlarmAdapter(Context context) {
			super(context, new ArrayList());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlarmViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_alarm, parent, false);
				holder = new AlarmViewHolder();
				holder.timeView = (TextView) convertView.findViewById(R.id.digital_clock);
				holder.weekdayView = (TextView) convertView.findViewById(R.id.alarm_item_weekday);
				holder.switchButton = (SwitchButton) convertView.findViewById(R.id.switch_button);
				holder.dividerView = convertView.findViewById(R.id.divide);
				convertView.setTag(holder);
			}else{
				holder = (AlarmViewHolder) convertView.getTag();
			}
			Alarm alarm = (Alarm) getItem(position);
			// Both parts are zero-padded: hour 7 and minute 5 give "07:05".
			holder.timeView.setText(String.format("%02d:%02d", alarm.hour, alarm.minute));
			
			// Detach the listener while restoring the state of a recycled row
			holder.switchButton.setTag(alarm);
			// Without this, setChecked below could reach onCheckedChanged and save the rebound
			// row's alarm again through AlarmScheduler.setAlarm.
			holder.switchButton.setOnCheckedChangeListener(null);
			if(alarm.enabled){
				holder.switchButton.setChecked(true);
			}else{
				holder.switchButton.setChecked(false);
			}
			// The last row hides its divider: with three alarms, only position 2 gets GONE.
			if(position == getCount() - 1){
				holder.dividerView.setVisibility(View.GONE);
			}else{
				holder.dividerView.setVisibility(View.VISIBLE);
			}
			// Reattached only after the state is restored, so later changes to the switch reach
			// onCheckedChanged.
			holder.switchButton.setOnCheckedChangeListener(this);
			
			String daysOfWeek = alarm.daysOfWeek.describe(context, false);
			// An empty or null day description hides the weekday line entirely.
			if(daysOfWeek == null || daysOfWeek.length() == 0){
				holder.weekdayView.setVisibility(View.GONE);
			}else{
				holder.weekdayView.setText(daysOfWeek);
				holder.weekdayView.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}

		@Override
		public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
			// The alarm comes from the tag set in getView for this row.
			Alarm alarm = (Alarm) switchButton.getTag();
			
			// Checks run only when switching on, on platform versions above KITKAT_WATCH (API 20);
			// type 1 is always checked, type 3 only when studyRude is set.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && isChecked) {
				if (alarmType == 1) {
					if(UsageAccessUtil.isUsageAccessSettingsAvailable(AlarmsActivity.this)) {
						if (!UsageAccessUtil.hasUsageStats(AlarmsActivity.this)) {
							// Undoes the toggle and opens the usage-access guide; the return keeps
							// this call from saving the alarm as enabled.
							switchButton.setChecked(!isChecked);
							UsageAccessUtil.showUsageAccessGuide(AlarmsActivity.this);
							return;
						}
					} else {
						// When the usage-access settings screen is not available, a warning dialog
						// is shown but the alarm is still enabled below.
						DialogUtils.showDetectDialog(AlarmsActivity.this, 0,
								"你的手机很特别，监督功能可能会失效，程序员哥哥正在解决...", "知道惹", null);
					}
				} else if (alarmType == 3) {
					if (alarm.studyRude) {
						if(UsageAccessUtil.isUsageAccessSettingsAvailable(AlarmsActivity.this)) {
							if (!UsageAccessUtil.hasUsageStats(AlarmsActivity.this)) {
								switchButton.setChecked(!isChecked);
								UsageAccessUtil.showUsageAccessGuide(AlarmsActivity.this);
								return;
							}
						} else {
							DialogUtils.showDetectDialog(AlarmsActivity.this, 0,
									"你的手机很特别，监督功能可能会失效，程序员哥哥正在解决...", "知道惹", null);
						}
					}
				}
			}

			// 修改开启状态
			alarm.enabled = isChecked;
			// 保存设置
			long triggerTime = AlarmScheduler.setAlarm(context, alarm);
			// setAlarm runs for both states, so switching off also goes through the scheduler;
			// only switching on can show a toast.
			if(isChecked){
				// triggerTime is compared with System.currentTimeMillis: a trigger 90000 ms ahead
				// gives diffTime 90000, which buildSnoozeMessage turns into the toast text.
				long diffTime = triggerTime - System.currentTimeMillis();
				if(diffTime > 0 && alarm.alarmType != 3){
					ToastHelper.showToast(AlarmsActivity.this,
							AlarmScheduler.buildSnoozeMessage(diffTime, alarmType));
				}
			}
		}
		
	}
	
	/**
	 * Keeps the alarm type given at construction, so every load of one loader instance queries the
	 * same type.
	 */
	public static class AlarmLoader extends AsyncTaskLoader{

		private Context context;
		private int alarmType;
		
		public AlarmLoader(Context context, int alarmType) {
			super(context);
			this.context = context;
			this.alarmType = alarmType;
		}

		@Override
		public Object loadInBackground() {
			// Runs on the loader's background thread, so the store query stays off the UI thread.
			return loadAlarms();
		}
		
		public List loadAlarms(){
			return DaoProvider.getCircleStore(context).queryAlarms(alarmType);
		}
		
	}

	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {
		return new AlarmLoader(this, alarmType);
	}

	@Override
	public void onLoadFinished(Loader<List> loader, List data) {
		setAlarmList(loader, data);
	}

	/**
	 * Replaces the adapter rows with the loaded list; the loader argument is not used.
	 */
	public void setAlarmList(Loader<List> loader, List data){
		if(adapter != null)
			adapter.refresh(data);
	}
	
	@Override
	public void onLoaderReset(Loader<List> loader) {
		
	}
	
}
