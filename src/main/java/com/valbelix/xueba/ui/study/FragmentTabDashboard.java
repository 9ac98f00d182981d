/*
 * Shows a dashboard that lists the next sleep, get-up and study alarm times, the day count to the
 * earliest lesson, and stored dashboard items grouped into cards. onCreateView inflates the layout
 * once, caches it, and fills every field. Tapping an alarm or countdown entry opens its screen
 * with a request code. onActivityResult maps that code back to the matching refresh method, so
 * only that field is redrawn. The refresh and load methods write into views looked up in
 * onCreateView, so they need that method to have run first.
 */
package com.valbelix.xueba.ui.study;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.UrlBuilder;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.DashboardItem;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.DateUtils2;
import com.valbelix.xueba.util.LoginHelper;
import com.valbelix.xueba.ui.knowledge.InternalWebActivity;
import com.valbelix.xueba.ui.monitor.MonitorActivity;
import com.valbelix.xueba.ui.tools.AlarmsActivity;
import com.valbelix.xueba.ui.tools.CountDownActivity;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FragmentTabDashboard extends CommonBaseFragment implements View.OnClickListener{
	protected Activity mActivity;
	protected View mRootView;
	protected TextView mSleepAlarm, mGetupAlarm, mCountDown, mStudyAlarm;
	protected ImageView mMsgDotDaren;
	protected LinearLayout mRootLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is captured here and used as the context by every later method, so it
		// is set before onCreateView runs.
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.log("========onCreateView==========");
		// Lookups and the first fill happen only once; later calls return the cached view with
		// whatever text it already holds, without re-querying alarms or lessons.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
			mSleepAlarm = (TextView) mRootView.findViewById(R.id.sleep_next_alarm);
			mGetupAlarm = (TextView) mRootView.findViewById(R.id.getup_next_alarm);
			mCountDown = (TextView) mRootView.findViewById(R.id.count_down_latest);
			mStudyAlarm = (TextView) mRootView.findViewById(R.id.study_next_alarm);
			mMsgDotDaren = (ImageView) mRootView.findViewById(R.id.msg_dot_daren);
			mRootLayout = (LinearLayout) mRootView.findViewById(R.id.root);

			mRootView.findViewById(R.id.item_sleep).setOnClickListener(this);
			mRootView.findViewById(R.id.item_getup).setOnClickListener(this);
			mRootView.findViewById(R.id.item_countdown).setOnClickListener(this);
			mRootView.findViewById(R.id.item_study).setOnClickListener(this);
			mRootView.findViewById(R.id.item_monitor_detail).setOnClickListener(this);
			mRootView.findViewById(R.id.item_todo_linear_content).setOnClickListener(this);
			mRootView.findViewById(R.id.user_quiz_count).setOnClickListener(this);

			// This needs mRootLayout, so it must stay after the findViewById calls above.
			loadDashboardItems();
			refreshGetupAlarm();
			refreshSleepAlarm();
			refreshCountDown();
			refreshStudyAlarm();
		}

		// The view is cached across calls, so detach it from any previous parent
		ViewGroup viewGroup =  (ViewGroup)mRootView.getParent();
		if (viewGroup != null) {
			viewGroup.removeView(mRootView);
		}

		return mRootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These codes match those passed to startActivityForResult in the open methods: 1 sleep, 2
		// get-up, 4 countdown, 5 study. The result code is not checked, so a screen closed with no
		// change still triggers a refresh.
		switch (requestCode) {
		case 1:
			refreshSleepAlarm();
			break;
		case 2:
			refreshGetupAlarm();
			break;
		case 4:
			refreshCountDown();
			break;
		case 5:
			refreshStudyAlarm();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_monitor_detail: {
			Intent intent = new Intent(mActivity, MonitorActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.item_todo_linear_content: {
			Intent intent = new Intent(mActivity, TodoActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.user_quiz_count: {
			InternalWebActivity.start(mActivity, UrlBuilder.buildUrl(mActivity,
					"http://m.studyapp.example/tiku"), getString(R.string.title_quiz),
					true, true);
			break;
		}
		case R.id.item_countdown:
			openCountDown();
			break;
		case R.id.item_sleep:
			openSleepAlarm();
			break;
		case R.id.item_getup:
			openGetupAlarm();
			break;
		case R.id.item_study: {
			openStudyAlarm();
			break;
		}
		}
	}

	public void openSleepAlarm() {
		// Only the sleep entry requires a valid session; otherwise the login flow starts instead
		// of the alarm list.
		if (AccountManager.getInstance(mActivity).isSessionValid()) {
			final Intent intent = new Intent(mActivity, AlarmsActivity.class);
			// The type extra (1 sleep, 2 get-up, 3 study) is the same number the matching refresh
			// method passes to findNextAlarm.
			intent.putExtra("extra_alarm_type", 1);
			startActivityForResult(intent, 1);
			Analytics.onEvent(mActivity, "item_click_sleep");
		} else {
			LoginHelper.startLogin(mActivity);
		}
	}

	public void openGetupAlarm() {
		final Intent intent = new Intent(mActivity, AlarmsActivity.class);
		intent.putExtra("extra_alarm_type", 2);
		startActivityForResult(intent, 2);
		Analytics.onEvent(mActivity, "item_click_getup");
	}

	public void openCountDown() {
		final Intent intent = new Intent(mActivity, CountDownActivity.class);
		startActivityForResult(intent, 4);
		Analytics.onEvent(mActivity, "item_click_daoshu");
	}

	public void openStudyAlarm() {
		final Intent intent = new Intent(mActivity, AlarmsActivity.class);
		intent.putExtra("extra_alarm_type", 3);
		startActivityForResult(intent, 5);
	}

	public void refreshSleepAlarm() {
		Alarm alarm = AlarmScheduler.findNextAlarm(mActivity, 1);
		if (alarm != null) {
			long alarmTime = AlarmScheduler.computeTriggerTime(alarm);
			Calendar calendar = Calendar.getInstance();
			// Zeroing the time fields gives today's local midnight; adding 86400000 ms (24 h)
			// gives the next midnight. A sleep alarm due at 23:30 today is shown, while one due at
			// 00:30 tomorrow leaves the field blank.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Only show the sleep alarm if it rings before the end of today
			if (alarmTime < calendar.getTimeInMillis() + 86400000L) {
				mSleepAlarm.setText(ToastHelper.formatTime("HH:mm", alarmTime));
			} else {
				mSleepAlarm.setText("");
			}
		} else {
			mSleepAlarm.setText("");
		}
	}

	public void refreshGetupAlarm() {
		Alarm alarm = AlarmScheduler.findNextAlarm(mActivity, 2);
		if (alarm != null) {
			long alarmTime = AlarmScheduler.computeTriggerTime(alarm);
			// Unlike the sleep alarm, get-up and study alarms are shown whatever day they fall on.
			mGetupAlarm.setText(ToastHelper.formatTime("HH:mm", alarmTime));
		} else {
			mGetupAlarm.setText("");
		}
	}

	public void refreshStudyAlarm(){
		Alarm alarm = AlarmScheduler.findNextAlarm(mActivity, 3);
		if (alarm != null) {
			long alarmTime = AlarmScheduler.computeTriggerTime(alarm);
			mStudyAlarm.setText(ToastHelper.formatTime("HH:mm", alarmTime));
		} else {
			mStudyAlarm.setText("");
		}
	}

	public void refreshCountDown() {
		List<Lesson> lessons = DaoProvider.getAccountDao(mActivity).getAllLessons();
		if(lessons.size() != 0){
			// Sorting uses Lesson's natural order, and the first lesson after sorting is the one
			// counted down to.
			Collections.sort(lessons);
			try {
				long days = DateUtils2.daysUntilRecurring(lessons.get(0).date, 0);
				// A positive count is shown with a day suffix, zero shows a same-day label, and a
				// negative count blanks the field. On a ParseException the field keeps its
				// previous text.
				if(days > 0){
					mCountDown.setText(String.valueOf(days) + "天");
				}else if(days == 0){
					mCountDown.setText("今天");
				}else{
					mCountDown.setText("");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else{
			mCountDown.setText("");
		}
		lessons.clear();
	}

	/**
	 * Builds grouped rows from stored dashboard items. Each group is a card, and an item with
	 * itemMargin == 1 closes its card.
	 */
	private void loadDashboardItems(){
		// Without ready storage the method returns before touching mRootLayout, so no cards are
		// built.
		if (!FileUtils.isStorageReady()) {
			return;
		}

		File dir = FileConfig.getIconDir();
		if (dir != null) {
			// Existing cards are removed first, so a repeated call rebuilds the list instead of
			// appending to it.
			mRootLayout.removeAllViews();
			List<DashboardItem> items = DaoProvider.getUserDao(mActivity).getDashboardItems();
			LinearLayout groupLayout = null;
			// Starts true so the first item always opens a card.
			boolean newLine = true;
			int size = items.size();
			for (int i = 0; i < size; i++) {
				DashboardItem item = items.get(i);
				if (newLine) {
					View view = LayoutInflater.from(mActivity).inflate(R.layout.group_dashboard, mRootLayout, false);
					// Items go into the inner root of the group layout, while the whole inflated
					// group is what gets added to mRootLayout.
					groupLayout = (LinearLayout) view.findViewById(R.id.root);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.topMargin = (int) mActivity.getResources().getDimension(R.dimen.activity_horizontal_margin);
					mRootLayout.addView(view, params);
				}

				// A divider follows an item only when its itemMargin is 0 and another item comes
				// after it. For margins [0, 1, 0], card one holds item 0, a divider and item 1;
				// card two holds item 2 with no divider, because it is last.
				if(item.itemMargin == 0 && i+1 < size) {
					addDashboardItem(groupLayout, item, true);
				}else{
					addDashboardItem(groupLayout, item, false);
				}

				// An item with itemMargin == 1 closes its group; the next one starts a new group
				newLine = (item.itemMargin == 1);
			}
		}
	}

	public void addDashboardItem(LinearLayout groupLayout, DashboardItem item, boolean divide) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.item_dashboard, groupLayout, false);
		ImageView icon = (ImageView) view.findViewById(R.id.item_dashboard_icon);
		TextView name = (TextView) view.findViewById(R.id.item_dashboard_name);
		ImageView red = (ImageView) view.findViewById(R.id.item_dashboard_reddot);

		// The icon file name comes from item.icon through toFileName. If the file is missing or
		// cannot be decoded, the ImageView keeps its layout default.
		File dir = FileConfig.getIconDir();
		if (dir != null) {
			File file = new File(dir, ToastHelper.toFileName(item.icon));
			if (FileUtils.exists(file)) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) {
					icon.setImageBitmap(bitmap);
				}
			}
		}
		name.setText(item.name);
		if (item.showRedDot) {
			red.setVisibility(View.VISIBLE);
		}else{
			red.setVisibility(View.GONE);
		}
		// The listener receives the red-dot view along with the item, so it can act on that dot
		// directly.
		view.setOnClickListener(new DashboardItemClickListener(this, item, red));

		// Rows get a fixed height from dimens. The divider is inset by the horizontal margin on
		// both sides.
		LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) mActivity.getResources().getDimension(R.dimen.item_height));
		groupLayout.addView(view, iparams);

		if (divide) {
			View divide_view = LayoutInflater.from(mActivity).inflate(R.layout.divide_item, groupLayout, false);
			LinearLayout.LayoutParams dparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) mActivity.getResources().getDimension(R.dimen.item_divide_height));
			dparams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
			dparams.rightMargin = dparams.leftMargin;
			groupLayout.addView(divide_view, dparams);
		}
	}
}
