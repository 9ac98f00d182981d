/*
 * Builds a dashboard screen that shows the next sleep and get-up alarm times, the days until the
 * nearest countdown date, red-dot badges for three fixed items, and a list of grouped link entries
 * read from a local DAO. The view is inflated once and cached in rootView, so later onCreateView
 * calls only detach and return it, while the refresh methods fill its widgets. Taps open other
 * activities, and three of them are started for a result. onActivityResult re-runs the matching
 * refresh using the same request codes 1, 2 and 4. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, re-reads the badge preferences when the refresh action arrives.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.xueba.R;
import com.valbelix.xueba.ApiClient;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.db.DaoFactory;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.DateUtils2;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.model.Alarm;
import com.valbelix.xueba.model.DashboardEntry;
import com.valbelix.xueba.model.Lesson;
import com.valbelix.xueba.model.UserProfile;
import com.valbelix.xueba.ui.tools.AlarmsActivity;
import com.valbelix.xueba.ui.tools.AppsActivity;
import com.valbelix.xueba.ui.tools.CountDownActivity;
import com.valbelix.xueba.ui.tools.HintCustomActivity;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FragmentDashboard extends CommonBaseFragment implements View.OnClickListener {
	protected Activity activity;
	protected View rootView;
	protected TextView sleepNextAlarmText;
	protected TextView getupNextAlarmText;
	protected TextView countDownLatest;
	protected ImageView msgDotApp;
	protected ImageView msgDotHintCustom;
	protected ImageView msgDotDaren;
	protected LinearLayout rootLayout;
	protected MsgReceiver msgReceiver;

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    activity = getActivity();
		
	    // The receiver is registered on the host activity, so the same instance must be
	    // unregistered in onDestroy. Its registered flag makes repeated register or unregister
	    // calls do nothing.
	    msgReceiver = new MsgReceiver();
	    msgReceiver.register();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		msgReceiver.unregister();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    DebugLog.log("========onCreateView==========");
	    // Only the first call inflates and wires the views. Later calls reuse the cached tree with
	    // its current state, so later updates come from onActivityResult, the receiver or the open
	    // methods.
	    if (rootView == null) {
	    	rootView = inflater.inflate(R.layout.fragment_dashboard, null);
	    	sleepNextAlarmText = (TextView) rootView.findViewById(R.id.sleep_next_alarm);
	    	getupNextAlarmText = (TextView) rootView.findViewById(R.id.getup_next_alarm);
	    	countDownLatest = (TextView) rootView.findViewById(R.id.count_down_latest);
	    	msgDotApp = (ImageView) rootView.findViewById(R.id.msg_dot_app);
	    	msgDotHintCustom = (ImageView) rootView.findViewById(R.id.msg_dot_hint_custom);
	    	msgDotDaren = (ImageView) rootView.findViewById(R.id.msg_dot_daren);
	    	
	    	rootView.findViewById(R.id.item_sleep).setOnClickListener(this);
	    	rootView.findViewById(R.id.item_getup).setOnClickListener(this);
	    	rootView.findViewById(R.id.item_countdown).setOnClickListener(this);
	    	
	    	rootLayout = (LinearLayout) rootView.findViewById(R.id.root);
	    	rootView.findViewById(R.id.item_app).setOnClickListener(this);
	    	rootView.findViewById(R.id.item_hint_custom).setOnClickListener(this);
	    	rootView.findViewById(R.id.item_daren).setOnClickListener(this);
	    	// The refreshes must run after the lookups above, because refreshSleepNext,
	    	// refreshGetupNext and refreshCountDown use their TextViews without null checks.
	    	refreshMsgDots();
	    	refreshGroups();
	    	
			refreshGetupNext();
	    	refreshSleepNext();
	    	refreshCountDown();
	    }
	    
	    // A cached rootView can still be attached to the container of an earlier view, and a view
	    // with a parent cannot be added again. Detaching it here stops the container's addView
	    // from throwing IllegalStateException.
	    ViewGroup parent = (ViewGroup) rootView.getParent();
	    if (parent != null) {
	    	parent.removeView(rootView);
	    }
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The codes match those passed to startActivityForResult: 1 for sleep alarms, 2 for get-up
	    // alarms and 4 for the countdown. resultCode is ignored, so the display is refreshed
	    // however the child activity finished.
	    switch (requestCode) {
	    case 1:
	    	refreshSleepNext();
	    	break;
	    	
	    case 2:
	    	refreshGetupNext();
	    	break;
	    case 4:
	    	refreshCountDown();
	    	break;
	    }
	}

	@Override
    public void onClick(View v) {
	    // Ids not listed here are ignored. Link entries added by addItemView use their own
	    // ItemClickListener instead of this method.
	    switch (v.getId()) {
	    case R.id.item_countdown:
	    	openCountDown();
	    	break;
	    case R.id.item_sleep:
	    	openSleepAlarms();
	    	break;
	    case R.id.item_getup:
	    	openGetupAlarms();
	    	break;
	    case R.id.item_app:
	    	openApps();
	    	break;
	    case R.id.item_hint_custom:
	    	openHintCustom();
	    	break;
	    case R.id.item_daren:
	    	openDaren();
	    	break;
	    }
    }
	
	public void openSleepAlarms() {
		// Only the sleep screen is gated by checkAccess. Without access the usage-access guide is
		// shown, and no activity is started and no event is logged.
		if (UserProfile.checkAccess(activity)) {
			Intent intent = new Intent(activity, AlarmsActivity.class);
			// Type 1 means sleep and type 2 means get-up, the same values that refreshSleepNext
			// and refreshGetupNext pass to AlarmScheduler.findNextAlarm.
			intent.putExtra("extra_alarm_type", 1);
			startActivityForResult(intent, 1);
			Analytics.onEvent(activity, "item_click_sleep");
		} else {
			com.valbelix.xueba.util.UsageAccessUtil.showUsageAccessGuide(activity);
		}
	}
	
	public void openGetupAlarms() {
		Intent intent = new Intent(activity, AlarmsActivity.class);
		intent.putExtra("extra_alarm_type", 2);
		startActivityForResult(intent, 2);
		
		Analytics.onEvent(activity, "item_click_getup");
	}
	
	public void openCountDown() {
		Intent intent = new Intent(activity, CountDownActivity.class);
		startActivityForResult(intent, 4);

		Analytics.onEvent(activity, "item_click_daoshu");
	}
	
	public void openApps() {
		Intent intent = new Intent(activity, AppsActivity.class);
		startActivity(intent);
		
		Analytics.onEvent(activity, "item_click_apps");
		
		// Clearing the flag and then calling refreshMsgDots hides the badge at once instead of
		// waiting for a broadcast.
		PreferenceHelper helper = PreferenceHelper.getInstance(activity);
		helper.putBoolean("msg_red_dot_app", false);
		refreshMsgDots();
	}
	
	public void openDaren() {
		Intent intent = new Intent(activity, WebViewActivity.class);
		// buildUrl receives the page address, and its result is passed to WebViewActivity as
		// extra_url.
		String url = ApiClient.buildUrl(activity, "http://m.studyapp.example/page/weibo_celebrity");
		intent.putExtra("extra_url", url);
		intent.putExtra("extra_title", getString(R.string.title_daren));
		startActivity(intent);
		
		Analytics.onEvent(activity, "item_click_daren");
		
		PreferenceHelper helper = PreferenceHelper.getInstance(activity);
		helper.putBoolean("msg_new_daren", false);
		refreshMsgDots();
	}
	
	public void openHintCustom() {
		Intent intent = new Intent(activity, HintCustomActivity.class);
		startActivity(intent);
		
		Analytics.onEvent(activity, "item_click_hint_custom");
		
		// 取消红点提示
		PreferenceHelper helper = PreferenceHelper.getInstance(activity);
		helper.putBoolean("msg_hint_custom", false);
		refreshMsgDots();
	}

	/**
	 * Each badge is visible only while its preference is true, and a missing key reads as false,
	 * so the dot is hidden. The null checks allow a call from the receiver before onCreateView has
	 * looked up the views.
	 */
	public void refreshMsgDots() {
		PreferenceHelper helper = PreferenceHelper.getInstance(activity);
		if (msgDotApp != null) {
			if (helper.getBoolean("msg_red_dot_app", false)) {
				msgDotApp.setVisibility(View.VISIBLE);
			} else {
				msgDotApp.setVisibility(View.GONE);
			}
		}
		if (msgDotHintCustom != null) {
			if (helper.getBoolean("msg_hint_custom", false)) {
				msgDotHintCustom.setVisibility(View.VISIBLE);
			} else {
				msgDotHintCustom.setVisibility(View.GONE);
			}
		}
		if (msgDotDaren != null) {
			if (helper.getBoolean("msg_new_daren", false)) {
				msgDotDaren.setVisibility(View.VISIBLE);
			} else {
				msgDotDaren.setVisibility(View.GONE);
			}
		}
	}
	
	public void refreshSleepNext() {
		Alarm alarm = AlarmScheduler.findNextAlarm(activity, 1);
		if (alarm != null) {
			long timeinmillis = AlarmScheduler.computeTriggerTime(alarm);
			// The calendar is moved back to local midnight today, and adding 86400000 ms gives the
			// start of tomorrow. For example, at 15:00 an alarm at 23:30 today shows "23:30", but
			// one at 01:00 tomorrow leaves the text blank.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// only show the sleep alarm if it rings before the end of today
			if (timeinmillis < calendar.getTimeInMillis() + 86400000L) {
				sleepNextAlarmText.setText(ToastHelper.formatTime("HH:mm", timeinmillis));
			} else {
				sleepNextAlarmText.setText("");
			}
			
		} else {
			sleepNextAlarmText.setText("");
		}
	}
	
	public void refreshGetupNext() {
		Alarm alarm = AlarmScheduler.findNextAlarm(activity, 2);
		if (alarm != null) {
			long timeinmillis = AlarmScheduler.computeTriggerTime(alarm);
			// Unlike the sleep alarm, the get-up alarm is shown whatever day it falls on.
			getupNextAlarmText.setText(ToastHelper.formatTime("HH:mm", timeinmillis));
		} else {
			getupNextAlarmText.setText("");
		}
	}
	
	/**
	 * 显示最近的一个值得纪念的日子
	 */
	public void refreshCountDown() {
		// The lessons are sorted by their natural ordering, and the first one is taken as the date
		// to count down to. A result of 3 shows "3天", 0 shows "今天" and a negative result clears
		// the text. On ParseException the text keeps its previous value.
		List<Lesson> lessons = DaoFactory.getLessonDao(activity).getAll();
		if (lessons.size() != 0) {
			Collections.sort((lessons));
			try {
				long time = DateUtils2.daysUntilRecurring(lessons.get(0).date, 0);
				if (time > 0) {
					countDownLatest.setText(String.valueOf(time) + "天");
				} else if (time == 0) {
					countDownLatest.setText("今天");
				} else {
					countDownLatest.setText("");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			countDownLatest.setText("");
		}
		// The list returned by getAll is emptied once the first date has been read.
		lessons.clear();
	}
	
	/**
	 * 刷新外链列表
	 */
	private void refreshGroups() {
		// Links are rebuilt only when storage is available and the icon directory is non-empty.
		// Otherwise rootLayout keeps what it had. removeAllViews stops repeated calls from
		// duplicating groups.
		if (FileUtils.isStorageAvailable() && !TextUtils.isEmpty(FileConfig.getIconDir())) {
			rootLayout.removeAllViews();
			List<DashboardEntry> entries = DaoFactory.getDashboardDao(activity).getEntries();
			
			// sectionBegin starts true, so the first entry opens a group. An entry with groupEnd 1
			// closes its group, so the next entry inflates a new group card with a top margin.
			// With groupEnd values 0, 1, 0, the first group holds entries 0 and 1, with a divider
			// only after entry 0, and the second group holds entry 2 alone.
			boolean sectionBegin = true;
			LinearLayout groupLayout = null;
			int len = entries.size();
			for (int i = 0; i < len; i++) {
				DashboardEntry entry = entries.get(i);
				
				if (sectionBegin) {
					View groupView = LayoutInflater.from(activity).inflate(R.layout.group_dashboard, null);
					groupLayout = (LinearLayout) groupView.findViewById(R.id.root);
					LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					groupLp.topMargin = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
					rootLayout.addView(groupView, groupLp);
				}
				
				// A divider follows an entry unless that entry ends its group or is the last one
				// in the list.
				if (entry.groupEnd == 0 && i + 1 < len) {
					addItemView(groupLayout, entry, true);
				} else {
					addItemView(groupLayout, entry, false);
				}
				
				if (entry.groupEnd == 1) {
					sectionBegin = true;
				} else {
					sectionBegin = false;
				}
			}
		}
	}
	
	/**
	 * 添加一项外链
	 */
	public void addItemView(LinearLayout rootView, DashboardEntry entry, boolean divide) {
		View itemView = LayoutInflater.from(activity).inflate(R.layout.item_dashboard, null);
		ImageView iconImg = (ImageView) itemView.findViewById(R.id.item_dashboard_icon);
		TextView nameTxt = (TextView) itemView.findViewById(R.id.item_dashboard_name);
		ImageView redDotImg = (ImageView) itemView.findViewById(R.id.item_dashboard_reddot);
		
		// The icon path is the icon directory followed by a file name that ToastHelper.toFileName
		// derives from iconUrl. If the file is missing or cannot be decoded, the layout's default
		// image stays.
		String filepath = FileConfig.getIconDir();
		if (filepath != null) {
			filepath += ToastHelper.toFileName(entry.iconUrl);
			if (FileUtils.fileExists(filepath)) {
				Bitmap bitmap = BitmapFactory.decodeFile(filepath);
				if (bitmap != null) {
					iconImg.setImageBitmap(bitmap);
				}
			}
		}
		nameTxt.setText(entry.name);
		if (entry.showRedDot) {
			redDotImg.setVisibility(View.VISIBLE);
		} else {
			redDotImg.setVisibility(View.GONE);
		}
		// The listener gets the fragment, the entry and this item's red-dot view, so a click can
		// act on that item's own badge.
		itemView.setOnClickListener(new ItemClickListener(this, entry, redDotImg));
		
		// getDimension returns pixels as a float, and the cast truncates any fraction.
		int itemHeight = (int) activity.getResources().getDimension(R.dimen.item_height);
		rootView.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
		// 添加分割线
		if (divide) {
			View divideView = LayoutInflater.from(activity).inflate(R.layout.divide_item, null);
			int divideHeight = (int) activity.getResources().getDimension(R.dimen.item_divide_height);
			rootView.addView(divideView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, divideHeight));
		}
	}
	
	class MsgReceiver extends BroadcastReceiver {
		
		/**
		 * The flag prevents registering twice and prevents unregistering a receiver that is not
		 * registered, which Android rejects with IllegalArgumentException.
		 */
		boolean registered = false;

		@Override
        public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action != null) {
	        	// The filter built in register contains only this action, and any other action is
	        	// ignored here.
	        	if ("com.valbelix.xueba.action.br.REFRESH_MSG".equals(action)) {
	        		refreshMsgDots();
	        	}
	        }
        }
		
		public void register() {
			if (!registered) {
				registered = true;
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.valbelix.xueba.action.br.REFRESH_MSG");
				getActivity().registerReceiver(this, filter);
			}
		}
		
		public void unregister() {
			if (registered) {
				registered = false;
				getActivity().unregisterReceiver(this);
			}
		}
		
	}
}
