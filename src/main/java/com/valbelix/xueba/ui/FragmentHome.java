/*
 * Drives the study home screen, where the user picks a study length on a wheel clock in either a
 * timed mode or a tomato mode and then starts a study session. A pull-down switcher image flips
 * between the two modes. The choice and each mode's length are saved through PreferenceHelper, and
 * onCreateView and toggleMode read them back. Starting a session builds a MonitorTask, sets the
 * app status, starts StudyDetectService and MonitorService, opens StudyingActivity and finishes
 * the host activity. Guide items slide up from the bottom edge depending on preference flags.
 * onCreate must run before onCreateView because it sets act and the switcher offsets that the view
 * code uses.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.picker.PickerItem;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.model.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.model.MonitorTask;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.StudyDetectService;
import com.valbelix.xueba.ui.monitor.MonitorActivity;
import com.valbelix.xueba.ui.study.StudyGuideActivity;
import com.valbelix.xueba.ui.study.StudySettingActivity;
import com.valbelix.xueba.ui.study.StudyingActivity;
import com.valbelix.xueba.ui.study.TodoActivity;
import com.valbelix.xueba.ui.tools.AlarmsActivity;
import com.valbelix.xueba.view.wheel.WheelDigitalClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single onClick dispatches every button by view id; onTouch is registered only on the two
 * switcher images.
 */
public class FragmentHome extends CommonBaseFragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Built once and cached, so a later onCreateView call returns the same view with its state
	 * instead of inflating again.
	 */
	protected View rootView;
	protected TextView titleText;

	protected WheelDigitalClock wheelClock;
	protected ImageView guideImage;
	/**
	 * tomatoSwitcher is the image the user pulls; tomatoSwitcherSecond is a copy that only bounces
	 * as a hint until the first touch.
	 */
	protected ImageView tomatoSwitcher, tomatoSwitcherSecond;
	protected ImageView monitorRedDot;
	protected View stableGuideItem, tomatoGuideItem;
	
	protected Dialog tomatoSettingDialog;
	protected TextView tomatoStudyText, tomatoRelaxText;

	/**
	 * Tomato values are in seconds and are reloaded whenever the settings dialog opens; studyHours
	 * and studyMinutes hold the timed-mode length used by the start check and the bedtime hint.
	 */
	int tomatoStudySeconds, tomatoRelaxSeconds;
	int studyHours, studyMinutes;
	
	/**
	 * While true, both onTouch and toggleMode return early, so the mode cannot change.
	 */
	boolean isSwitchLocked = false;
	/**
	 * Restored from "last_selection_tomato" in onCreate and written back on every toggle, so the
	 * app reopens in the last mode.
	 */
	boolean isTomatoMode = false;
	
	/**
	 * The switcher rests at y = -switcherMargin and is pulled to -switcherMargin + switcherOffset;
	 * at a density of 2 that is -60px resting and -30px pulled.
	 */
	private int switcherMargin; //番茄切换开关偏移量，30dp
	private int switcherOffset; //番茄切换开关偏移量，15dp
	
	Activity act;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = getActivity();
		// The Activity is cached because preferences, intents and dialogs throughout the class all
		// use it.
		isTomatoMode = PreferenceHelper.getInstance(act).getBoolean("last_selection_tomato", false);
		switcherMargin = ToastHelper.dpToPx(act, 30.0F);
		switcherOffset = ToastHelper.dpToPx(act, 15.0F);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugLog.log("========onCreateView==========");
		// Views are looked up and listeners attached only on the first call; later calls skip
		// straight to detaching the cached view.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_home, null);
			wheelClock = (WheelDigitalClock)rootView.findViewById(R.id.time);
			wheelClock.setOnClickListener(this);
			guideImage = (ImageView) rootView.findViewById(R.id.img_guide);
			tomatoSwitcher = (ImageView)rootView.findViewById(R.id.time_tomato_switcher);
			tomatoSwitcherSecond = (ImageView)rootView.findViewById(R.id.time_tomato_switcher1);
			monitorRedDot = (ImageView) rootView.findViewById(R.id.msg_dot_monitor);
			// The dot defaults to visible and stays until the monitor entry is tapped, which
			// persists false.
			if(PreferenceHelper.getInstance(act).getBoolean("boolean_msg_reddot_monitor", true)){
				monitorRedDot.setVisibility(View.VISIBLE);
			}else{
				monitorRedDot.setVisibility(View.INVISIBLE);
			}
			titleText = (TextView)rootView.findViewById(R.id.title_txt);
			
			stableGuideItem = rootView.findViewById(R.id.item_study_guide_stable);
			tomatoGuideItem = rootView.findViewById(R.id.item_study_guide_tomato);
			
			stableGuideItem.setOnClickListener(this);
			tomatoGuideItem.setOnClickListener(this);
			rootView.findViewById(R.id.btn_start_study).setOnClickListener(this);
			rootView.findViewById(R.id.title_right).setOnClickListener(this);
			rootView.findViewById(R.id.linear_home_todo).setOnClickListener(this);
			rootView.findViewById(R.id.linear_home_monitor).setOnClickListener(this);
			rootView.findViewById(R.id.linear_home_study).setOnClickListener(this);
			
			
			// The tomato length is stored in seconds and shown as hours and minutes, e.g. 1500 s
			// -> 25 min -> setTime(0, 25), and 5400 s -> 90 min -> (1, 30).
			if(isTomatoMode){
				int studyMinutes = PreferenceHelper.getInstance(act).getInt("tomato_study_time", 25*60)/60;
				wheelClock.setTime(studyMinutes/60, studyMinutes%60);
			}else{
				// The timed length is stored as an "H:M" string; the default "1:0" gives
				// studyHours 1 and studyMinutes 0.
				String[] strs = PreferenceHelper.getInstance(act).getString("study_set_time", "1:0").split(":");
				studyHours = Integer.valueOf(strs[0]);
				studyMinutes = Integer.valueOf(strs[1]);
				wheelClock.setTime(studyHours, studyMinutes);
			}
			
			// When scrolling stops, the wheel value is saved in the current mode's format: minutes
			// times 60 as an int for tomato, or an "H:M" string plus the two fields for timed.
			wheelClock.setOnWheelScrollListener(new WheelDigitalClock.OnWheelScrollListener() {
				
				@Override
				public void onScrollEnd(WheelDigitalClock wheel) {
					if(isTomatoMode){
						int studyTime = wheel.getHours()*60+wheel.getMinutes();
						PreferenceHelper.getInstance(act).putInt("tomato_study_time", studyTime*60);
					}else{
						String studyTime = wheelClock.getHours()+":"+wheelClock.getMinutes();
						PreferenceHelper.getInstance(act).putString("study_set_time", studyTime);
						
						studyHours = wheel.getHours();
						studyMinutes = wheel.getMinutes();
					}
				}
				
			});
			
			// Sets the title and switcher icon for the restored mode before the view is first
			// shown.
			refreshModeUi();
			
			//初始化番茄开关为屏幕以外
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tomatoSwitcher.getLayoutParams();
			// Both switchers are pushed up by switcherMargin, so only their lower part sits on
			// screen until pulled.
			lp.topMargin = -switcherMargin;
			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)tomatoSwitcherSecond.getLayoutParams();
			lp1.topMargin = -switcherMargin;
			tomatoSwitcher.setLayoutParams(lp);
			tomatoSwitcherSecond.setLayoutParams(lp1);
			tomatoSwitcher.setOnTouchListener(this);
			tomatoSwitcherSecond.setOnTouchListener(this);
			//如果未切换过，显示开关动画
			if(!PreferenceHelper.getInstance(act).getBoolean("whether_show_tomato_animation", false)){
				tomatoSwitcher.setVisibility(View.INVISIBLE);
				tomatoSwitcherSecond.setVisibility(View.VISIBLE);
				// Posted so the bounce starts only after the view has been laid out and its
				// position is set.
				tomatoSwitcherSecond.post(new Runnable() {
					@Override
					public void run() {
						bounceSecondSwitcher();
					}
				});
			}
			// The 500 ms delay gives rootView and the guide items time to be measured, because the
			// slide animations compute positions from getMeasuredHeight.
			rootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					restoreGuideState();
				}
			}, 500);
		}
		// A cached view can still be attached to a previous container, and returning a view that
		// already has a parent would throw when the fragment adds it again.
		ViewGroup parent = (ViewGroup)rootView.getParent();
		if(parent != null){
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.title_right:
			// Opening settings also hides the guide image and records "white_list_guide" so the
			// hint is considered seen.
			guideImage.setVisibility(View.INVISIBLE);
			PreferenceHelper.getInstance(act).putBoolean("white_list_guide", true);
			startActivity(new Intent(act, StudySettingActivity.class));
			break;
		case R.id.linear_home_todo:
			startActivity(new Intent(getActivity(), TodoActivity.class));
			break;
		case R.id.linear_home_monitor:
			// The red dot is cleared and the cleared state persisted only on the first visit while
			// it is visible.
			if(monitorRedDot.getVisibility()==View.VISIBLE){
				PreferenceHelper.getInstance(act).putBoolean("boolean_msg_reddot_monitor", false);
				monitorRedDot.setVisibility(View.GONE);
			}
			startActivity(new Intent(getActivity(), MonitorActivity.class));
			break;
		case R.id.linear_home_study:
			Intent intent = new Intent(act, AlarmsActivity.class);
			intent.putExtra("extra_alarm_type", 3);
			startActivity(intent);
			break;
		case R.id.item_study_guide_stable:
			openStableGuide();
			break;
		case R.id.item_study_guide_tomato:
			openTomatoGuide();
			break;
		// Tapping the clock opens the hour/minute picker in timed mode, or the tomato settings
		// dialog in tomato mode.
		case R.id.time:
			if(!isTomatoMode){
				openTimePicker();
			}else{
				showTomatoSettingDialog();
			}
			break;
		case R.id.btn_start_study:
			if(!isTomatoMode){
				// A zero length is rejected with a toast, so a timed session always has a positive
				// duration.
				if (studyHours == 0 && studyMinutes == 0) {
					ToastHelper.showToast(act, "要先设置学习时间喔~");
					return;
				}
				// Until "boolean_show_study_setting" is true, the guide activity opens instead of
				// a session; the tomato branch also passes extra_study_mode 1.
				if (!PreferenceHelper.getInstance(act).getBoolean("boolean_show_study_setting", false)) {
					startActivity(new Intent(act, StudyGuideActivity.class));
				} else {
					startTimedStudy();
				}
			}else{
				if(!PreferenceHelper.getInstance(act).getBoolean("boolean_show_study_setting", false)){
					Intent intentIt = new Intent(act, StudyGuideActivity.class);
					intentIt.putExtra("extra_study_mode", 1);
					startActivity(intentIt);
				}else{
					startTomatoStudy();
				}
			}
			break;
		}
	}
	
	/**
	 * 点击Touch监听器
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false while locked lets the touch fall through without moving the switcher.
		if(isSwitchLocked){
			return false;
		}
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// The first touch ends the hint: all animations are cleared and the copy is hidden and
			// parked its own height above the top.
			if(tomatoSwitcherSecond.getVisibility() == View.VISIBLE){
				ObjectAnimator.clearAllAnimations();
				tomatoSwitcherSecond.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)tomatoSwitcherSecond.getLayoutParams();
				lp1.topMargin = -tomatoSwitcherSecond.getHeight();
				tomatoSwitcherSecond.setLayoutParams(lp1);
			}
			tomatoSwitcher.setVisibility(View.VISIBLE);
			// isTouching and pendingToggle make the mode flip exactly once, either when the pull
			// animation ends if the finger is already up, or at ACTION_UP if the animation
			// finished first.
			isTouching = true;
			pendingToggle = false;
			slideSwitcherDown();
			//禁用第二切换动画显示
			PreferenceHelper.getInstance(act).putBoolean("whether_show_tomato_animation", true);
			return true;
		// If the finger lifts while the pull animation is still running, pendingToggle is false
		// and the animation's end listener does the reset instead.
		case MotionEvent.ACTION_UP:
			isTouching = false;
			if(pendingToggle){
				resetSwitcher();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 下拉切换开关
	 */
	boolean isTouching = false ;
	boolean pendingToggle = false;
	/**
	 * Animates the switcher down to -switcherMargin + switcherOffset over 100 ms, then either
	 * resets it at once or leaves the reset to ACTION_UP.
	 */
	public void slideSwitcherDown(){
		ObjectAnimator reboundDown = ObjectAnimator.ofFloat(tomatoSwitcher, "y", new float[]{-switcherMargin + switcherOffset});
		reboundDown.setDuration(100);
		reboundDown.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(final Animator animation) {
				//如果动画执行前，触摸动作已经结束，则进行反弹动画
				if(!isTouching){
					resetSwitcher();
				}else{
					pendingToggle = true;
				}
			}
		});
		reboundDown.start();
	}
	
	/**
	 * 滑动切换开关、切换模式
	 */
	boolean isSwitcherReady = true;
	/**
	 * The icon is set to the mode being switched to, then the switcher springs back to
	 * -switcherMargin over 100 ms and toggleMode flips the mode; refreshModeUi sets the same icon
	 * again.
	 */
	public void resetSwitcher() {
		if (isTomatoMode) {
			tomatoSwitcher.setImageResource(R.drawable.ic_home_time);
		} else {
			tomatoSwitcher.setImageResource(R.drawable.ic_home_tomato);
		}
		ObjectAnimator reboundDown = ObjectAnimator.ofFloat(tomatoSwitcher, "y",
				new float[] { -switcherMargin});
		reboundDown.setDuration(100);
		reboundDown.start();
		toggleMode();
	}
	
	/**
	 * Flips and persists the mode, then scrolls the wheel to the length saved for the new mode,
	 * using the same conversions as onCreateView but animated through scrollToTime.
	 */
	public void toggleMode(){
		if(isSwitchLocked){
			return;
		}
		isTomatoMode = !isTomatoMode;
		PreferenceHelper.getInstance(act).putBoolean("last_selection_tomato", isTomatoMode);
		refreshModeUi();
		if(isTomatoMode){
			int studyMinutes = PreferenceHelper.getInstance(act).getInt("tomato_study_time", 25*60)/60;
			wheelClock.scrollToTime(studyMinutes/60, studyMinutes%60);
		}else{
			String[] strs = PreferenceHelper.getInstance(act).getString("study_set_time", "1:0").split(":");
			studyHours = Integer.valueOf(strs[0]);
			studyMinutes = Integer.valueOf(strs[1]);
			wheelClock.scrollToTime(studyHours, studyMinutes);
		}
	}
	
	/**
	 * 打开时间选择器对话框
	 */
	private void openTimePicker(){
		// The picker opens on the current fields; the callback updates the fields and both sets
		// and scrolls the wheel to the chosen time.
		DialogUtils.showTimePickDialog(act, studyHours, studyMinutes, new DialogUtils.TimePickListener() {
			
			@Override
			public void onTimeSelected(int hour, int minute) {
				studyHours = hour;
				studyMinutes = minute;
				wheelClock.setTime(hour, minute);
				wheelClock.scrollToTime(hour, minute);
			}
		});
	}
	
	/**
	 * 打开番茄设置对话框
	 */
	public void showTomatoSettingDialog(){
		// The dialog is built once and reused; its buttons only dismiss it, and the two rows open
		// the value pickers.
		if(tomatoSettingDialog == null){
			View layout = LayoutInflater.from(act).inflate(R.layout.dialog_tomato_setting, null);
			tomatoStudyText = (TextView)layout.findViewById(R.id.dialog_tomato_study_text);
			tomatoRelaxText = (TextView)layout.findViewById(R.id.dialog_tomato_relax_text);
			layout.findViewById(R.id.btn_time_pick_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tomatoSettingDialog.dismiss();
				}
			});
			layout.findViewById(R.id.btn_time_pick).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tomatoSettingDialog.dismiss();
				}
			});
			layout.findViewById(R.id.dialog_item_tomato_study).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showStudyTimePicker();
				}
			});
			layout.findViewById(R.id.dialog_item_tomato_relax).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showRelaxTimePicker();
				}
			});
			tomatoSettingDialog = new Dialog(act, R.style.dialog);
			tomatoSettingDialog.setContentView(layout);
		}
		// Calling this while the dialog is showing dismisses it; otherwise the texts are refreshed
		// from preferences and the dialog is shown at 7/8 of the screen width, e.g. 945 px on a
		// 1080 px screen.
		if(tomatoSettingDialog != null){
			if(tomatoSettingDialog.isShowing()){
				tomatoSettingDialog.dismiss();
			}else{
				// Defaults are 1500 s of study and 300 s of rest, shown as 25 and 5 minutes.
				tomatoStudySeconds = PreferenceHelper.getInstance(act).getInt("tomato_study_time", 25*60);
				tomatoRelaxSeconds = PreferenceHelper.getInstance(act).getInt("tomato_relax_time", 5*60);
				tomatoStudyText.setText(tomatoStudySeconds/60+"分钟");
				tomatoRelaxText.setText(tomatoRelaxSeconds/60+"分钟");
				Window win = tomatoSettingDialog.getWindow();
				win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				WindowManager.LayoutParams lp = win.getAttributes();
				int width = ToastHelper.getScreenWidth(act);
				lp.width = width * 7 / 8; // 设置宽度
				win.setAttributes(lp);
				tomatoSettingDialog.show();
			}
		}
	}
	
	/**
	 * 显示学习时间选择器
	 */
	public void showStudyTimePicker(){
		// Offers 25 to 45 minutes in 5-minute steps, with values in seconds; the current value is
		// passed to preselect it, and a pick is saved at once and shown in minutes.
		List<PickerItem> mData = new ArrayList<PickerItem>(2);
		PickerItem item = new PickerItem();
		item.text = "25分钟";
		item.value = 1500;
		mData.add(item);
		item = new PickerItem();
		item.text = "30分钟";
		item.value = 1800;
		mData.add(item);
		item = new PickerItem();
		item.text = "35分钟";
		item.value = 2100;
		mData.add(item);
		item = new PickerItem();
		item.text = "40分钟";
		item.value = 2400;
		mData.add(item);
		item = new PickerItem();
		item.text = "45分钟";
		item.value = 2700;
		mData.add(item);
		DialogUtils.showPickerDialog(act, "学习时间", mData, tomatoStudySeconds, new DialogUtils.PickerCallback() {
			@Override
			public void onItemPick(int value) {
				PreferenceHelper.getInstance(act).putInt("tomato_study_time", value);
				tomatoStudySeconds = value;
				tomatoStudyText.setText(tomatoStudySeconds/60+"分钟");
			}
		});
	}
	
	/**
	 * 显示休息时间选择器
	 */
	public void showRelaxTimePicker(){
		// Offers 5 or 10 minutes of rest, stored in seconds as 300 or 600.
		List<PickerItem> mData = new ArrayList<PickerItem>(2);
		PickerItem item = new PickerItem();
		item.text = "5分钟";
		item.value = 5*60;
		mData.add(item);
		item = new PickerItem();
		item.text = "10分钟";
		item.value = 10*60;
		mData.add(item);
		DialogUtils.showPickerDialog(act, "休息时间", mData, tomatoRelaxSeconds, new DialogUtils.PickerCallback() {
			@Override
			public void onItemPick(int value) {
				PreferenceHelper.getInstance(act).putInt("tomato_relax_time", value);
				tomatoRelaxSeconds = value;
				tomatoRelaxText.setText(tomatoRelaxSeconds/60+"分钟");
			}
		});
	}
	
	/**
	 * 睡觉时间检测，示意用户修改睡觉时间
	 * @return true 存在冲突
	 */
	public boolean checkBedtimeConflict(int studySeconds){
		// Times are in milliseconds; with no alarm from findNextAlarm(act, 1) the result is false
		// and no hint is shown.
		boolean conflict = false;
		Alarm bedtimeAlarm = AlarmScheduler.findNextAlarm(act, 1);
		if(bedtimeAlarm != null){
			long bedtime = AlarmScheduler.computeTriggerTime(bedtimeAlarm);
			long nowTime = ToastHelper.getCurrentTime();
			// Two thresholds: starting within 30 minutes of bedtime shows a random hint, while a
			// session plus a 10-minute buffer that passes bedtime shows the length hint. With now
			// at 21:00, bedtime at 22:00 and 3600 s of study, 21:30 is before 22:00, but 21:00 +
			// 70 min = 22:10 is later, so the second branch fires.
			if(nowTime + 30*60*1000 > bedtime){
				int hint_index = AppUtils.randomIndex(STUD_SLEEP_HINTS.length);
				ToastHelper.showToast(act, String.format(getString(STUD_SLEEP_HINTS[hint_index]), ToastHelper.formatTime("HH:mm", bedtime)));
				conflict = true;
			}else if(nowTime + (studySeconds+10*60) * 1000 > bedtime){
				// The length in the message comes from the studyHours and studyMinutes fields
				// rather than the studySeconds parameter.
				ToastHelper.showToast(act, String.format(getString(R.string.study_sleep_hint_1), ToastHelper.formatTime("HH:mm", bedtime), 
						studyHours>0?(studyHours+"小时"+studyMinutes+"分钟"):studyMinutes+"分钟"));
				conflict = true;
			}
		}
		return conflict;
	}
	
	/**
	 * 番茄学习法
	 */
	public void startTomatoStudy(){
		// The start time is in whole seconds, so endTime = startTime + duration is also in
		// seconds.
		int startTime = (int) (ToastHelper.getCurrentTime() /1000);
		DebugLog.log(startTime);
		MonitorTask task = new MonitorTask();
		task.startTime = startTime;
		// The tomato length comes from preferences, not the wheel fields; mode 2 marks a tomato
		// task and mode 1 a timed one, and autoStart is false for both.
		task.duration = PreferenceHelper.getInstance(act).getInt("tomato_study_time", 25*60);
		task.endTime = task.startTime + task.duration;
		task.cycles = 1;
		task.mode = 2;
		task.autoStart = false;
		//设置为学习模式 
		AppStatus.setStatus(act, 6);
		//启动学习检测服务
		StudyDetectService.start(act, task);
		//启动监控服务
		MonitorService.start(act);
		Intent intent = new Intent(act, StudyingActivity.class);
		intent.putExtra("extra_task", task);
		startActivity(intent);
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("name", "番茄学习法");
		Analytics.onEvent(act, "study", event);
		// The host activity is finished after StudyingActivity is launched, so going back does not
		// return to this screen during a session.
		act.finish();
	}
	
	/**
	 * 一般学习法
	 */
	public void startTimedStudy(){
		int startTime = (int)(ToastHelper.getCurrentTime() /1000);
		// Hours and minutes are converted to seconds, e.g. 1 h 30 min -> (60 + 30) * 60 = 5400.
		int studyTime = (studyHours * 60 + studyMinutes) * 60;
		// Only the timed path checks bedtime; when there is a conflict the hint is shown and no
		// task or service is started.
		if (checkBedtimeConflict(studyTime)) {
			return;
		}
		DebugLog.log(startTime);
		MonitorTask task = new MonitorTask();
		task.startTime = startTime;
		task.duration = studyTime;
		task.endTime = task.startTime + task.duration;
		task.mode = 1;
		task.autoStart = false;
		//设置为学习模式 
		AppStatus.setStatus(act, 6);
		//启动学习检测服务
		StudyDetectService.start(act, task);
		//启动监控服务
		MonitorService.start(act);
		Intent intent = new Intent(act, StudyingActivity.class);
		intent.putExtra("extra_task", task);
		startActivity(intent);
		HashMap<String, String> label = new HashMap<String, String>();
		// The analytics label carries the hours and the minutes divided by ten, e.g. 1 h 35 min
		// gives "1:3".
		label.put("time", studyHours+":"+(studyMinutes/10));
		label.put("name", "正常的学习");
		Analytics.onEvent(act, "study", label);
		act.finish();
	}
	
	/**
	 * 番茄切换开关自动弹跳
	 */
	public void bounceSecondSwitcher(){
		// The copy moves down by switcherOffset over 500 ms and then back up over 500 ms; the up
		// animation's end listener sets a 5000 ms start delay and starts it again, and onTouch
		// clears all animations when the copy is visible.
		ObjectAnimator bounceDownAnim = ObjectAnimator.ofFloat(tomatoSwitcherSecond, "y", -switcherMargin + switcherOffset);
		bounceDownAnim.setDuration(500);
		final ObjectAnimator bounceUpAnim = ObjectAnimator.ofFloat(tomatoSwitcherSecond, "y", -switcherMargin);
		bounceUpAnim.setDuration(500);
		bounceUpAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				animation.setStartDelay(5000);
				animation.start();
			}
		});
		bounceDownAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(final Animator animation) {
				bounceUpAnim.start();
			}
		});
		bounceDownAnim.start();
	}
	
	/**
	 * 刷新显示模式
	 */
	public void refreshModeUi() {
		// The title and switcher icon reflect the current mode; resetSwitcher calls this
		// indirectly through toggleMode.
		if (isTomatoMode) {
			titleText.setText(R.string.title_home_tomato);
			tomatoSwitcher.setImageResource(R.drawable.ic_home_tomato);
		} else {
			titleText.setText(R.string.title_home_clock);
			tomatoSwitcher.setImageResource(R.drawable.ic_home_time);
		}
	}
	
	/**
	 * 打开番茄学习攻略
	 */
	public void openTomatoGuide(){
		// Hides the tomato item, opens the bundled page and records "whether_show_tomato_dialog";
		// if the stable guide has not been opened, the stable item is moved from two item heights
		// above the bottom to one, e.g. y 800 -> 900 with a 1000 px root and 100 px item.
		tomatoGuideItem.clearAnimation();
		tomatoGuideItem.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(act, WebViewInternalActivity.class);
		intent.putExtra("intent_url", "file:///android_asset/html/fanqie/fanqie.html");
		startActivity(intent);
		PreferenceHelper.getInstance(act).putBoolean("whether_show_tomato_dialog", true);
		if(!PreferenceHelper.getInstance(act).getBoolean("whether_dialog_dismiss", false)){
			slideGuideUp(stableGuideItem, false);
		}
	}
	
	/**
	 * 打开稳定学习攻略
	 */
	public void openStableGuide(){
		// Hides the stable item, opens its bundled page and records "whether_dialog_dismiss",
		// which later calls read to decide whether the stable item appears.
		stableGuideItem.clearAnimation();
		stableGuideItem.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(act, WebViewInternalActivity.class);
		intent.putExtra("intent_url", "file:///android_asset/html/help/shuoming.html");
		startActivity(intent);
		PreferenceHelper.getInstance(act).putBoolean("whether_dialog_dismiss", true);
	}
	
	/**
	 * restoreGuideState does not use this pool; checkBedtimeConflict picks one of these hints at
	 * random when less than 30 minutes remain before bedtime.
	 */
	public static final int[] STUD_SLEEP_HINTS = new int[]{
		R.string.study_sleep_hint_2,
		R.string.study_sleep_hint_3
	};
	
	/**
	 * Guards showGuideDialogs so the guides slide in at most once per fragment instance;
	 * restoreGuideState also sets it.
	 */
	private boolean isGuideShown = false;
	
	/**
	 * Runs only while the tomato guide has not been opened: the tomato item rises into the bottom
	 * slot and, if the stable guide is not yet dismissed, the stable item moves up to the second
	 * slot.
	 */
	public void showGuideDialogs() {
		if(!PreferenceHelper.getInstance(act).getBoolean("whether_show_tomato_dialog", false) && !isGuideShown){
			if(PreferenceHelper.getInstance(act).getBoolean("whether_dialog_dismiss", false)){
				slideGuideUp(tomatoGuideItem,true);
			}else{
				slideGuideUp(tomatoGuideItem,true);
				slideGuideDown(stableGuideItem);
			}
			isGuideShown = true;
		}
	}

	/**
	 * In tomato mode both items rise together if neither guide was opened, only the stable item
	 * rises if just the tomato guide was opened, and only the tomato item rises if just the stable
	 * guide was opened; in timed mode only the stable item can appear.
	 */
	public void restoreGuideState() {
		if(isTomatoMode){
			boolean whetherDialogDismiss = PreferenceHelper.getInstance(act).getBoolean("whether_dialog_dismiss", false);
			boolean whetherShowTomatoDialog = PreferenceHelper.getInstance(act).getBoolean("whether_show_tomato_dialog", false);
			//没有选否，显示两个item
			if(!whetherDialogDismiss){
				isGuideShown = true;
				if(!whetherShowTomatoDialog){
					slideGuidesIn();
				}else{
					slideGuideUp(stableGuideItem,true);
				}
			}
			//是，显示番茄教程
			else if(!whetherShowTomatoDialog){
				slideGuideUp(tomatoGuideItem,true);
				isGuideShown = true;
			}
		}else{
			showStableGuideIfNeeded();
		}
	}

	public void showStableGuideIfNeeded() {
		if(!PreferenceHelper.getInstance(act).getBoolean("whether_dialog_dismiss", false)){
			slideGuideUp(stableGuideItem,true);
		}
	}

	/**
	 * isAdded is checked because restoreGuideState runs from a delayed post that can fire after
	 * the fragment is detached; with animation true the item rises from just below the bottom
	 * edge, e.g. y 1000 -> 900 for a 1000 px root and 100 px item, and with false it starts one
	 * height higher at 800.
	 */
	public void slideGuideUp(final View item, boolean animation) {
		if(!isAdded()){
			return;
		}
		//设置item可见
		item.setVisibility(View.VISIBLE);
		//获取item现有高度，避免item高度设置
		float fromHeight = rootView.getMeasuredHeight() - (animation?0:item.getMeasuredHeight()*2);
		float toHeight = rootView.getMeasuredHeight() - item.getMeasuredHeight();
		//已动画方式从底部升起
		ObjectAnimator up = ObjectAnimator.ofFloat(item, "y", new float[]{ fromHeight, toHeight});
		up.setDuration(500);
		// On API 10 and below the final position is also written to topMargin when the animation
		// starts, so the item's layout position matches where the animation ends.
		if(Build.VERSION.SDK_INT <= 10){
			up.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) item.getLayoutParams();
				    layoutParams.topMargin = (int)(rootView.getMeasuredHeight() - item.getMeasuredHeight());
				    item.setLayoutParams(layoutParams);
				}
			});
		}
		up.start();
	}
	
	/**
	 * Moves a visible item from the bottom slot to the slot above it, e.g. y 900 -> 800 with a
	 * 1000 px root and 100 px item.
	 */
	public void slideGuideDown(final View item){
		if(!isAdded()){
			return;
		}
		//设置item可见
		item.setVisibility(View.VISIBLE);
		//获取item现有高度，避免item高度设置
		float fromHeight = rootView.getMeasuredHeight() - item.getMeasuredHeight();
		float toHeight = rootView.getMeasuredHeight() - item.getMeasuredHeight()*2;
		ObjectAnimator up = ObjectAnimator.ofFloat(item, "y", new float[]{ fromHeight, toHeight});
		up.setDuration(500);
		if(Build.VERSION.SDK_INT <= 10){
			up.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) item.getLayoutParams();
				    layoutParams.topMargin = (int)(rootView.getMeasuredHeight() - 2*item.getMeasuredHeight());
				    item.setLayoutParams(layoutParams);
				}
			});
		}
		up.start();
	}

	/**
	 * Both items rise together over 1000 ms into a stack with the tomato item at the bottom: with
	 * H = 1000 and h = 100, the stable item goes 1000 -> 800 and the tomato item goes 1100 -> 900.
	 */
	public void slideGuidesIn() {
		if(!isAdded()){
			return;
		}
		tomatoGuideItem.setVisibility(View.VISIBLE);
		stableGuideItem.setVisibility(View.VISIBLE);
		int bottomHeight = rootView.getMeasuredHeight();
		//同时升起
		ObjectAnimator up_stable = ObjectAnimator.ofFloat(stableGuideItem, "y", new float[]{bottomHeight, bottomHeight - stableGuideItem.getMeasuredHeight()*2});
		up_stable.setDuration(1000);
		if(Build.VERSION.SDK_INT <= 10){
			up_stable.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) stableGuideItem.getLayoutParams();
				    layoutParams.topMargin = (int)(rootView.getMeasuredHeight() - 2*stableGuideItem.getMeasuredHeight());
				    stableGuideItem.setLayoutParams(layoutParams);
				}
			});
		}
		up_stable.start();
		ObjectAnimator up_tomato = ObjectAnimator.ofFloat(tomatoGuideItem, "y", new float[]{bottomHeight + tomatoGuideItem.getMeasuredHeight(), bottomHeight - tomatoGuideItem.getMeasuredHeight()});
		up_tomato.setDuration(1000);
		if(Build.VERSION.SDK_INT <= 10){
			up_tomato.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) tomatoGuideItem.getLayoutParams();
				    layoutParams.topMargin = (int)(rootView.getMeasuredHeight() - tomatoGuideItem.getMeasuredHeight());
				    tomatoGuideItem.setLayoutParams(layoutParams);
				}
			});
		}
		up_tomato.start();
	}
	
}
