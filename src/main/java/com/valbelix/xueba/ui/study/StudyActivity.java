/*
 * Runs the screen where a study session is chosen and started. It restores the last mode from the
 * saved selection and preferences, shows its target time on a wheel clock, and opens mode, time
 * and tomato dialogs whose listener classes get this activity. The fields studyMode, hours,
 * minutes and the two tomato times are shared between those dialogs and the start path. Pressing
 * start checks usage access on newer platforms, then startStudy either opens a guide screen or
 * calls one of three start methods, each of which builds a MonitorTask, hands it to the studying
 * screen and finishes this activity.
 */
package com.valbelix.xueba.ui.study;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.TomatoSelection;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.UsageAccessUtil;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.StudyDetectService;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.ui.profile.RecordActivity;
import com.valbelix.xueba.view.TagView;
import com.valbelix.xueba.view.imageview.CoverImageView;
import com.valbelix.xueba.view.wheel.WheelDigitalClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StudyActivity extends BaseBrightnessActivity implements View.OnClickListener{
	/**
	 * Alternative hint resources for an alarm less than half an hour away; checkConflictingAlarm
	 * picks one at random by index and formats it with the alarm time as HH:mm.
	 */
	public static final int[] sleepHintIds = new int[]{R.string.study_sleep_hint_2,R.string.study_sleep_hint_3};

	/**
	 * Set to this activity in onCreate; the start methods cast it back to Activity to finish it,
	 * so it must stay an Activity.
	 */
	protected Context context;
	
	public com.valbelix.xueba.view.imageview.CoverImageView bgImageView;
	public com.valbelix.xueba.view.wheel.WheelDigitalClock timeClock;
	public TextView titleText;
	public ImageView titleIcon;
	private TagView settingTag;
	private TagView arrowTag;

	/**
	 * 1 takes the tomato branches, 0 takes the hours-and-minutes branches, and any other value
	 * takes the free branches wherever it is tested.
	 */
	int studyMode;
	/**
	 * Filled from the "study_set_time" preference only when mode 0 is loaded, so they stay 0
	 * otherwise; startStudy refuses mode 0 while both are 0.
	 */
	int hours, minutes;
	protected Dialog modeDialog;
	public TextView tomatoStudyText, tomatoRelaxText;
	/**
	 * Tomato durations in seconds, reloaded from preferences each time the tomato dialog opens and
	 * passed as the current value to the option pickers.
	 */
	int tomatoStudyTime, tomatoRelaxTime;
	protected Dialog tomatoDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		// Applied before initViews calls setContentView, so the inflated layout and the bg_red_1
		// attribute resolved later in refresh come from this theme.
		setTheme(ThemeManager.getInstance(this).getThemeResId());


		initViews();
		
		// The flag is written before the dialog shows, so the hint appears at most once even if
		// the user dismisses it.
		if (!PreferenceHelper.getInstance(this).getBoolean("study_shortcut", false)) {
			PreferenceHelper.getInstance(this).putBoolean("study_shortcut", true);
			DialogUtils.showTwoButtonHintRes(this, R.string.dialog_shortcut_btn_ok,
					R.string.dialog_shortcut_btn_cancel,
					R.string.dialog_shortcut_title,
					R.string.dialog_shortcut_study,
					new StudyActivityCallback(this));
		}
		
		// Runs after initViews because the theme builder targets view ids that must already be in
		// the content view.
		initSkinViews();
	}
	
	/**
	 * 初始化视图
	 */
	private void initViews(){
		setContentView(R.layout.activity_study);
		bgImageView = (CoverImageView)findViewById(R.id.bg_image_view);
		timeClock = (WheelDigitalClock)findViewById(R.id.time);
		timeClock.setOnClickListener(this);
		titleText = (TextView)findViewById(R.id.title_txt);
		titleIcon = (ImageView)findViewById(R.id.title_icon);
		arrowTag = (TagView)findViewById(R.id.tagview_study_arrow);
		arrowTag.setAnimation(R.anim.water_wave_anim_arrow);
		// The arrow animates by default; once a title tap clears guide_click_me it stays hidden on
		// later launches.
		if(!PreferenceHelper.getInstance(this).getBoolean("guide_click_me", true)){
			arrowTag.clearAnimations();
			arrowTag.setVisibility(View.INVISIBLE);
		}
		settingTag = (TagView)findViewById(R.id.tagview_study_setting);
		if(!PreferenceHelper.getInstance(this).getBoolean("guide_click_setting", true)){
			settingTag.clearAnimations();
			settingTag.setVisibility(View.INVISIBLE);
		}
		findViewById(R.id.title_txt_layout).setOnClickListener(this);
		findViewById(R.id.btn_start_study).setOnClickListener(this);
		findViewById(R.id.title_right).setOnClickListener(this);
		findViewById(R.id.title_tab_divide_1).setOnClickListener(this);
		findViewById(R.id.item_more_record).setOnClickListener(this);
		
		// 1: 番茄模式, 0: 定时模式, 其他: 自由模式
		studyMode = TomatoSelection.getLastSelection(StudyActivity.this);
		if(studyMode == 1){
			// Stored in seconds and cut to whole minutes, then split into hours and minutes; the
			// default 1500 s gives 25 minutes, shown as 0:25, and 3600 s would give 1:00.
			int timeMinute = PreferenceHelper.getInstance(context).getInt("tomato_study_time", 25 * 60) / 60;
			timeClock.setTime(timeMinute / 60, timeMinute % 60);
		}else if(studyMode == 0){
			// Stored as "h:m"; the default "1:0" gives 1 hour and 0 minutes.
			String[] times = PreferenceHelper.getInstance(context).getString("study_set_time", "1:0").split(":");
			hours = Integer.valueOf(times[0]);
			minutes = Integer.valueOf(times[1]);
			timeClock.setTime(hours, minutes);
		}else{
			timeClock.setTime(0, 0);
		}
		updateModeUi();
		
		// Runs after the layout is built, so a status other than 1 still leaves for the splash
		// screen from a fully set up activity.
		ensureLoggedIn();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// onCreate does not run again for a new intent to the running instance, so the status is
		// checked here too.
		ensureLoggedIn();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Guide animations and the background are rebuilt on every resume rather than once at
		// creation.
		refresh();
	}
	
	public void refresh(){
		if(PreferenceHelper.getInstance(context).getBoolean("guide_click_me", true)){
			arrowTag.restartAnimations();
		}
		
		if(PreferenceHelper.getInstance(context).getBoolean("guide_click_setting", true)){
			settingTag.restartAnimations();
		}
		
		//加载背景
		Bitmap bitmap = CircleIcons.getMyStyleBackground(context, true);
		// A custom bitmap is drawn with the cover colour on; without one the view is filled with
		// the theme's bg_red_1 colour and the cover is turned off.
		if(bitmap != null){
			bgImageView.setImageBitmap(bitmap);
			bgImageView.setDrawCoverColor(true);
		}else{
			TypedValue typedValue = new TypedValue();
			// With resolveRefs true, data holds the final colour value, which ColorDrawable then
			// uses.
			context.getTheme().resolveAttribute(R.attr.bg_red_1, typedValue, true);
			bgImageView.setImageDrawable(new ColorDrawable(typedValue.data));
			bgImageView.setDrawCoverColor(false);
		}
	}
	
	public void ensureLoggedIn(){
		// Any status other than 1 sends the user to the splash screen and closes this one.
		if(AppStatus.getStatus(this) != 1){
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time:
			// In free mode taps on the clock do nothing, which matches setEditMode(false) in
			// updateModeUi.
			if (0 == studyMode) {
				showClockTimePicker();
			} else if (1 == studyMode) {
				toggleTomatoDialog();
			}
			break;
		case R.id.title_txt_layout:
			// The guide flag is cleared for good and the arrow becomes GONE, unlike INVISIBLE at
			// startup, before the mode dialog toggles.
			PreferenceHelper.getInstance(context).putBoolean("guide_click_me", false);
			arrowTag.clearAnimations();
			arrowTag.setVisibility(View.GONE);
			toggleModeDialog();
			break;
		case R.id.btn_start_study:
			// Above KITKAT_WATCH, a start needs usage-stats access: with the settings screen
			// present and access granted it starts, without access it shows the guide, and without
			// the settings screen it shows a notice whose callback gets this activity. Older
			// versions start at once.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
				if(UsageAccessUtil.isUsageAccessSettingsAvailable(this)){
					if(UsageAccessUtil.hasUsageStats(this)){
						startStudy();
					}else{
						UsageAccessUtil.showUsageAccessGuide(this);
					}
				}else{
					DialogUtils.showDetectDialog(this, 0, "\u4f60\u7684\u624b\u673a\u5f88\u7279\u522b\uff0c\u76d1\u7763\u529f\u80fd\u53ef\u80fd\u4f1a\u5931\u6548\uff0c\u7a0b\u5e8f\u5458\u54e5\u54e5\u6b63\u5728\u89e3\u51b3...", "\u77e5\u9053\u60f9", new StudyRetryCallback(this));
				}
			}else{
				startStudy();
			}
			break;
		case R.id.title_right:
			// Tapping settings also ends that guide for good, like the title tap does for the
			// arrow.
			PreferenceHelper.getInstance(context).putBoolean("guide_click_setting", false);
			settingTag.clearAnimations();
			settingTag.setVisibility(View.GONE);
			Intent intent = new Intent(context, StudySettingActivity.class);
			context.startActivity(intent);
			break;
		case R.id.title_tab_divide_1:
			finish();
			break;
		case R.id.item_more_record:
			// The record screen opens only with a valid session; otherwise a login hint is shown.
			if(AccountManager.getInstance(this).isSessionValid()){
				Intent intent2 = new Intent(this, RecordActivity.class);
				startActivity(intent2);
			}else{
				DialogUtils.showLoginHint(this);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Applies a newly chosen mode: it updates the title, saves the mode as the last selection,
	 * then rereads the stored time and animates the clock with scrollToTime instead of the setTime
	 * used at startup. For mode 0 it also refills hours and minutes.
	 */
	public void refreshStudyTime(){
		updateModeUi();
		TomatoSelection.setLastSelection(context, studyMode);
		if(studyMode == 1){
			int timeMinute = PreferenceHelper.getInstance(context).getInt("tomato_study_time", 25 * 60) / 60;
			timeClock.scrollToTime(timeMinute / 60, timeMinute % 60);
		}else if(studyMode == 0){
			String[] times = PreferenceHelper.getInstance(context).getString("study_set_time", "1:0").split(":");
			hours = Integer.valueOf(times[0]);
			minutes = Integer.valueOf(times[1]);
			timeClock.scrollToTime(hours, minutes);
		}else{
			timeClock.scrollToTime(0, 0);
		}
	}
	
	/**
	 * Edit mode is on for both timed modes and off for every other value.
	 */
	public void updateModeUi(){
		if(studyMode == 1){
			titleText.setText(R.string.title_home_tomato);
			titleIcon.setImageResource(R.drawable.ic_study_tomato_small);
			timeClock.setEditMode(true);
		}else if(studyMode == 0){
			titleText.setText(R.string.title_home_clock);
			titleIcon.setImageResource(R.drawable.ic_study_normal_small);
			timeClock.setEditMode(true);
		}else{
			titleText.setText(R.string.title_home_free);
			titleIcon.setImageResource(R.drawable.ic_study_free_small);
			timeClock.setEditMode(false);
		}
	}
	
	/**
	 * 切换模式选择的开关
	 */
	private void toggleModeDialog(){
		// The dialog is built once and cached, so each later call only toggles it.
		if(modeDialog == null){
			View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_study_select_mode, null);
			dialogView.findViewById(R.id.dialog_study_normal).setOnClickListener(new StudyModeFirstClickListener(this));
			dialogView.findViewById(R.id.dialog_study_tomato).setOnClickListener(new StudyModeSecondClickListener(this));
			dialogView.findViewById(R.id.dialog_study_free).setOnClickListener(new StudyModeThirdClickListener(this));
			
			modeDialog = new Dialog(context, R.style.dialog);
			modeDialog.setContentView(dialogView);
		} 
		if(modeDialog != null){
			if(modeDialog.isShowing()){
				modeDialog.dismiss();
			}else{
				Window window = modeDialog.getWindow();
				// A colour of 0 gives a transparent window background; the width is 7/8 of the
				// screen, for example 1080 px gives 945 px.
				window.setBackgroundDrawable(new ColorDrawable(0));
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = ToastHelper.getScreenWidth(context) * 7 / 8;
				window.setAttributes(lp);
				modeDialog.show();
			}
		}
	}
	
	private void showClockTimePicker(){
		// The picker starts at the current hours and minutes; its result goes to
		// StudyTimePickedCallback, which holds this activity.
		DialogUtils.showTimePickDialog(context, hours, minutes, new StudyTimePickedCallback(this));
	}

	/**
	 * 显示番茄钟设置对话框
	 */
	public void toggleTomatoDialog(){
		// Built on first call and cached; the two text views are kept in fields so each later
		// opening can update them.
		if(null == tomatoDialog){
			View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_tomato_setting, null);
			tomatoStudyText = (TextView)dialogView.findViewById(R.id.dialog_tomato_study_text);
			tomatoRelaxText = (TextView)dialogView.findViewById(R.id.dialog_tomato_relax_text);
			
			dialogView.findViewById(R.id.btn_time_pick_cancel).setOnClickListener(new StudyDialogDismissListener(this));
			dialogView.findViewById(R.id.btn_time_pick).setOnClickListener(new StudyTomatoConfirmListener(this));
			dialogView.findViewById(R.id.dialog_item_tomato_study).setOnClickListener(new StudyStartClickListener(this));
			dialogView.findViewById(R.id.dialog_item_tomato_relax).setOnClickListener(new StudyClickListener(this));
			
			tomatoDialog = new Dialog(context, R.style.dialog);
			tomatoDialog.setContentView(dialogView);
		}
		if(tomatoDialog != null){
			if(tomatoDialog.isShowing()){
				tomatoDialog.dismiss();
			}else{
				// Reloaded at every opening so the dialog always shows the stored values; seconds
				// are shown as minutes, for example 1500 shows 25.
				tomatoStudyTime = PreferenceHelper.getInstance(context).getInt("tomato_study_time", 25 * 60);
				tomatoRelaxTime = PreferenceHelper.getInstance(context).getInt("tomato_relax_time", 5 * 60);
				tomatoStudyText.setText(String.valueOf(tomatoStudyTime / 60) + "\u5206\u949f");
				tomatoRelaxText.setText(String.valueOf(tomatoRelaxTime/60) + "\u5206\u949f");
				
				Window window = tomatoDialog.getWindow();
				window.setBackgroundDrawable(new ColorDrawable(0));
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = ToastHelper.getScreenWidth(context) * 7 / 8;
				window.setAttributes(lp);
				tomatoDialog.show();
			}
		}
	}
	
	public void showStudyTimePicker(){
		// Five fixed choices from 25 to 45 minutes in 5-minute steps, with values in seconds;
		// tomatoStudyTime, loaded when the tomato dialog opens, is passed as the current choice.
		List<OptionListAdapter.OptionItem> items = new ArrayList<OptionListAdapter.OptionItem>(2);
		OptionListAdapter.OptionItem item1 = new OptionListAdapter.OptionItem();
		item1.label = "25\u5206\u949f"; item1.value = 25*60; items.add(item1);
		OptionListAdapter.OptionItem item2 = new OptionListAdapter.OptionItem();
		item2.label = "30\u5206\u949f"; item2.value = 30*60; items.add(item2);
		OptionListAdapter.OptionItem item3 = new OptionListAdapter.OptionItem();
		item3.label = "35\u5206\u949f"; item3.value = 35*60; items.add(item3);
		OptionListAdapter.OptionItem item4 = new OptionListAdapter.OptionItem();
		item4.label = "40\u5206\u949f"; item4.value = 40*60; items.add(item4);
		OptionListAdapter.OptionItem item5 = new OptionListAdapter.OptionItem();
		item5.label = "45\u5206\u949f"; item5.value = 45*60; items.add(item5);
		DialogUtils.showSelectDialog(context, "\u5b66\u4e60\u65f6\u95f4", items, tomatoStudyTime, new StudyTimeOptionCallback(this));
	}
	
	public void showRelaxTimePicker(){
		// Two choices, 5 and 10 minutes in seconds, with tomatoRelaxTime as the current choice.
		List<OptionListAdapter.OptionItem> items = new ArrayList<OptionListAdapter.OptionItem>(2);
		OptionListAdapter.OptionItem item1 = new OptionListAdapter.OptionItem();
		item1.label = "5\u5206\u949f"; item1.value = 5*60; items.add(item1);
		OptionListAdapter.OptionItem item2 = new OptionListAdapter.OptionItem();
		item2.label = "10\u5206\u949f"; item2.value = 10*60; items.add(item2);
		DialogUtils.showSelectDialog(context, "\u4f11\u606f\u65f6\u95f4", items, tomatoRelaxTime, new StudyRelaxOptionCallback(this));
	}
	
	/**
	 * 检测是否提前设置好了闹钟
	 * @param studyTime		本次学习时长（秒）
	 */
	public boolean checkConflictingAlarm(int studyTime){
		// Returns true after showing a toast when the next alarm found by findNextAlarm with
		// argument 1 is too close; startClockStudy starts nothing on true.
		boolean sleepConflict = false;
		
		// 睡眠时间冲突检测
		Alarm alarm = AlarmScheduler.findNextAlarm(context, 1);
		if(alarm != null){
			long triggerTime = AlarmScheduler.computeTriggerTime(alarm);

			long currentTime = ToastHelper.currentTimeMillis();
			// Two windows in milliseconds: an alarm under 30 minutes away always conflicts;
			// otherwise it conflicts if it comes before now plus studyTime plus 10 minutes.
			// Example: studyTime 3600 s with an alarm 65 minutes away fails the first test, but
			// 3600 + 600 = 4200 s, or 70 minutes, passes 65, so the second toast shows the hours
			// and minutes fields, or only minutes when hours is 0.
			if(currentTime + 30 * 60 * 1000 > triggerTime){
				// 预设时间小于半个小时
				ToastHelper.showToast(context, String.format(
						context.getString(sleepHintIds[AppUtils.randomIndex(sleepHintIds.length)]),
						ToastHelper.formatTime("HH:mm", triggerTime)));
				sleepConflict = true;
			}else if(currentTime + (studyTime + 10 * 60) * 1000 > triggerTime){
				// 预计休息时间早于闹钟预设时间，用于提醒用户调整该自己学习时间
				ToastHelper.showToast(context, String.format(
						context.getString(R.string.study_sleep_hint_1),
						ToastHelper.formatTime("HH:mm", triggerTime),
						hours > 0 ? (hours + "\u5c0f\u65f6" + minutes + "\u5206\u949f") : (minutes + "\u5206\u949f")));
				sleepConflict = true;
			}
		}
		
		return sleepConflict;
	}
	
	/**
	 * 开始学习模式监测
	 */
	final void startStudy() {
		// Each mode first checks boolean_show_study_setting and opens the guide screen instead
		// while it is false; mode 0 rejects a zero duration before that check.
		if(studyMode == 1){
			if (!PreferenceHelper.getInstance(context).getBoolean("boolean_show_study_setting", false)) {
				Intent intent = new Intent(context, StudyGuideActivity.class);
				context.startActivity(intent);
			} else {
				startTomatoStudy();
			}
		}else if(studyMode == 0){
			if(hours == 0 && minutes == 0){
				ToastHelper.showToast(context, "\u8981\u5148\u8bbe\u7f6e\u5b66\u4e60\u65f6\u95f4\u5594~");
			}else if (!PreferenceHelper.getInstance(context).getBoolean("boolean_show_study_setting", false)) {
				Intent intent = new Intent(context, StudyGuideActivity.class);
				context.startActivity(intent);
			} else {
				startClockStudy();
			}
		}else{
			if (!PreferenceHelper.getInstance(context).getBoolean("boolean_show_study_setting", false)) {
				Intent intent = new Intent(context, StudyGuideActivity.class);
				context.startActivity(intent);
			} else {
				startFreeStudy();
			}
		}
	}
	
	/**
	 * 提交番茄钟学习
	 */
	public void startTomatoStudy() {
		// Epoch seconds as an int, the unit used by every task time field.
		int currentTime = (int) (ToastHelper.currentTimeMillis() / 1000);
		MonitorTask task = new MonitorTask();
		task.startTime = currentTime;
		// End is start plus the stored tomato length, for example start 1000 with 1500 s ends at
		// 2500; tomatoNumber starts at 1 and type is 2.
		task.timeOffset = PreferenceHelper.getInstance(context).getInt("tomato_study_time", 25 * 60);
		task.endTime = task.startTime + task.timeOffset;
		task.tomatoNumber = 1;
		task.type = 2;
		task.finished = false;
		
		//修改状态
		AppStatus.setStatus(context, 6);
		//开启监督服务
		StudyDetectService.start(context, task);
		MonitorService.requestStop(context);
		//开始学习页面
		Intent intent = new Intent(context, StudyingActivity.class);
		// The studying screen receives the task as a parcelable under the "extra_task" key.
		IntentExtras.putParcelable(intent, "extra_task", task);
		context.startActivity(intent);
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("name", "\u756a\u8304\u5b66\u4e60\u6cd5");
		Analytics.onEvent(context, "study", params);
		
		((Activity)(context)).finish();
		
		// finish() only schedules the close, so this local broadcast is still sent afterwards.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valbelix.xueba.action.br.STUDY_START"));
	}

	/** 普通模式下始学习 **/
	public void startClockStudy() {
		int currentTime = (int) (ToastHelper.currentTimeMillis() / 1000);
		// Seconds from the chosen time, for example 1 h 30 m gives (60 + 30) * 60 = 5400.
		int studyTime = (hours * 60 + minutes) * 60;
		
		// On a conflict nothing starts, and the toast from the check is the only feedback.
		boolean conflict = checkConflictingAlarm(studyTime);
		if(!conflict){
			MonitorTask task = new MonitorTask();
			task.startTime = currentTime;
			task.timeOffset = studyTime;
			task.endTime = task.startTime + task.timeOffset;
			// Type 1 marks this task; unlike the tomato path no tomatoNumber is set.
			task.type = 1;
			task.finished = false;
			
			//修改状态
			AppStatus.setStatus(context, 6);
			//开启监督服务
			StudyDetectService.start(context, task);
			MonitorService.requestStop(context);
			//开始学习页面
			Intent intent = new Intent(context, StudyingActivity.class);
			IntentExtras.putParcelable(intent, "extra_task", task);
			context.startActivity(intent);
			
			HashMap<String, String> args = new HashMap<String, String>();
			// Sends hours and minutes divided by 10, so 1 h 35 m is logged as "1:3".
			args.put("time", String.valueOf(hours) + ":" + String.valueOf(minutes / 10));
			args.put("name", "\u6b63\u5e38\u7684\u5b66\u4e60");
			Analytics.onEvent(context, "study", args);
			
			((Activity)(context)).finish();
			
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valbelix.xueba.action.br.STUDY_START"));
		}
	}

	/** 自由模式下开始学习 **/
	public void startFreeStudy() {
		int currentTime = (int) (ToastHelper.currentTimeMillis() / 1000);
		
		//自由学习模式8个小时
		MonitorTask task = new MonitorTask();
		task.startTime = currentTime;
		// A fixed 8-hour window, 28800 s; no timeOffset is set, type is 4 and notified starts
		// true.
		task.endTime = task.startTime + 8 * 60 * 60;
		task.type = 4;
		task.finished = false;
		task.notified = true;
		
		//修改状态
		AppStatus.setStatus(context, 6);
		//开启监督服务
		StudyDetectService.start(context, task);
		MonitorService.requestStop(context);
		//开始学习页面
		Intent intent = new Intent(context, StudyingActivity.class);
		IntentExtras.putParcelable(intent, "extra_task", task);
		context.startActivity(intent);
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("name", "\u81ea\u7531\u5b66\u4e60");
		Analytics.onEvent(context, "study", args);
		
		((Activity)(context)).finish();
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valbelix.xueba.action.br.STUDY_START"));
	}
	
	/**
	 * 初始化皮肤
	 */
	private void initSkinViews(){
		// Stores the builder result in themeApplier, which this class never declares, so it comes
		// from the base activity; it binds the record item's background and text colours to theme
		// attributes.
		themeApplier = new ThemeBuilder(this)
			.addBackgroundAttr(R.id.item_more_record, R.attr.item_list_bg_color)
			.addTextColorAttr(R.id.tv_item_more_record, R.attr.item_text_color)
			.build();
	}
}
