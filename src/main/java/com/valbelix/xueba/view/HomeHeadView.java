/*
 * Header view that lets the user pick one of three study modes, set a study length and start a
 * session. The number in studyMode drives everything: 0 uses an hours:minutes value stored as
 * "study_set_time", 1 uses tomato lengths stored in seconds, and any other value runs without a
 * chosen length. initViews restores the last mode and shows its time on the clock.
 * refreshStudyTime re-reads the stored settings, saves the mode and moves the clock. Each start
 * method builds a MonitorTask, gives it to the detect service and the studying screen, logs an
 * analytics event and finishes the host Activity.
 */
package com.valbelix.xueba.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.TomatoSelection;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.StudyDetectService;
import com.valbelix.xueba.ui.study.StudyGuideActivity;
import com.valbelix.xueba.ui.study.StudySettingActivity;
import com.valbelix.xueba.ui.study.StudyingActivity;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.view.imageview.CoverImageView;
import com.valbelix.xueba.view.wheel.WheelDigitalClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeHeadView extends RelativeLayout implements View.OnClickListener {
	protected Context context;
	public View contentView;
	public TextView tomatoStudyText;
	public TextView tomatoRelaxText;
	public TextView titleText;
	public ImageView titleIcon;
	// 学习模式选择对话框
	protected Dialog modeDialog;
	// 番茄学习时间设置
	protected Dialog tomatoDialog;
	// 时钟表盘
	public WheelDigitalClock clockView;
	// 背景图片
	public CoverImageView coverImageView;
	// 学习时间和模式
	int studyHours, studyMinutes, tomatoStudyTime, tomatoRelaxTime, studyMode;
	// 新手指引
	private TagView studyArrowTag;
	private TagView settingTag;
	
	// 临近睡眠时间的提示文案
	public static final int[] sleepHintIds = { R.string.study_sleep_hint_2,
			R.string.study_sleep_hint_3 };

	
	/**
	 * Only the XML-inflation constructor exists, so this view is always built from a layout, and
	 * it inflates its content at once.
	 */
	public HomeHeadView(Context context, AttributeSet attrs){
		super(context,attrs);
		initViews(context);
	}
	//初始化
	private void initViews(Context context) {
		this.context = context;
		// Inflating with this as root and attachToRoot true adds the layout as a child and returns
		// this view, so contentView is this header itself.
		this.contentView = LayoutInflater.from(context).inflate(
				R.layout.fragment_tab_home_head, this, true);
		this.coverImageView = (CoverImageView) this.contentView
				.findViewById(R.id.bg_image_view);
		this.clockView = (WheelDigitalClock) this.contentView
				.findViewById(R.id.time);
		this.clockView.setOnClickListener(this);
		this.titleText = (TextView) this.contentView
				.findViewById(R.id.title_txt);
		this.titleIcon = (ImageView) this.contentView
				.findViewById(R.id.title_icon);
		this.studyArrowTag = (TagView) this.contentView
				.findViewById(R.id.tagview_study_arrow);
		this.studyArrowTag.setAnimation(R.anim.water_wave_anim_arrow);
		// The arrow guide animates while "guide_click_me" is true, its default. Once a title tap
		// clears the flag, it is stopped and made INVISIBLE, so it still takes its space.
		if (!PreferenceHelper.getInstance(context).getBoolean("guide_click_me", true)) {
			this.studyArrowTag.clearAnimations();
			this.studyArrowTag.setVisibility(View.INVISIBLE);
		}
		// 学习模式设置的引导
		this.settingTag = (TagView) this.contentView
				.findViewById(R.id.tagview_study_setting);
		if (!PreferenceHelper.getInstance(context).getBoolean("guide_click_setting", true)) {
			this.settingTag.clearAnimations();
			this.settingTag.setVisibility(View.INVISIBLE);
		}
		this.contentView.findViewById(R.id.title_txt_layout)
				.setOnClickListener(this);
		this.contentView.findViewById(R.id.btn_start_study).setOnClickListener(
				this);
		this.contentView.findViewById(R.id.title_right).setOnClickListener(
				this);
		// Restores the last chosen mode. Free mode shows 0:00.
		this.studyMode = TomatoSelection.getLastSelection(context);
		if (this.studyMode == 1) {
			// The tomato length is stored in seconds: the default 1500 gives 25 minutes, shown as
			// 0 h 25 min. This local shadows the field, so the studyMinutes field stays 0 in
			// tomato mode.
			int studyMinutes = PreferenceHelper.getInstance(this.context).getInt(
					"tomato_study_time", 1500) / 60;
			this.clockView.setTime(studyMinutes / 60, studyMinutes % 60);
		} else if (this.studyMode == 0) {
			// The clock length is stored as "hours:minutes", and the default "1:0" gives 1 h 0
			// min. A value without a colon, or with non-digits, throws here.
			String[] times = PreferenceHelper.getInstance(this.context).getString(
					"study_set_time", "1:0").split(":");
			this.studyHours = Integer.valueOf(times[0]);
			this.studyMinutes = Integer.valueOf(times[1]);
			this.clockView.setTime(this.studyHours, this.studyMinutes);
		} else {
			this.clockView.setTime(0, 0);
		}
		// Runs after studyMode is set, because the title text, icon and clock edit mode are chosen
		// from it.
		updateTitle();
	}
	
	/**
	 * 刷新
	 */
	public void refresh(){
		// Guide animations restart only while their flags are still true, so guides the user has
		// dismissed stay off.
		if (PreferenceHelper.getInstance(context).getBoolean("guide_click_me", true)) {
			studyArrowTag.restartAnimations();
		}
		if (PreferenceHelper.getInstance(context).getBoolean("guide_click_setting", true)) {
			settingTag.restartAnimations();
		}
		
		// With a style background bitmap, the cover colour is drawn over it. Without one, a plain
		// colour resource is shown with no cover colour.
		Bitmap bitmap = CircleIcons.getMyStyleBackground(context, true);
		if (bitmap != null) {
			coverImageView.setImageBitmap(bitmap);
			coverImageView.setDrawCoverColor(true);
		} else {
			coverImageView.setImageResource(R.color.bg_color_red_1);
			coverImageView.setDrawCoverColor(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_txt_layout:
			// The flag is cleared first, so the arrow guide stays hidden in later initViews and
			// refresh calls.
			PreferenceHelper.getInstance(context).putBoolean("guide_click_me", false);
			studyArrowTag.clearAnimations();
			studyArrowTag.setVisibility(View.GONE);
			showModeDialog();
			break;
		case R.id.time:
			// Only clock and tomato modes have an editable length. A tap in free mode does
			// nothing.
			if (this.studyMode == 0) {
				showClockPicker();
			} else if (this.studyMode == 1) {
				showTomatoSettings();
			}
			break;
		case R.id.btn_start_study:
			// In every mode, the guide screen opens instead of a session while
			// "boolean_show_study_setting" is false, its default.
			if (this.studyMode == 1) {
				if (!PreferenceHelper.getInstance(context).getBoolean(
						"boolean_show_study_setting", false)) {
					Intent intent = new Intent(context, StudyGuideActivity.class);
					context.startActivity(intent);
				} else {
					startTomatoStudy();
				}
			} else if (this.studyMode == 0) {
				// A 0:00 clock length is refused before the guide check runs.
				if (this.studyHours == 0 && this.studyMinutes == 0) {
					ToastHelper.showToast(context, "要先设置学习时间喔~");
				} else {
					if (!PreferenceHelper.getInstance(context).getBoolean(
							"boolean_show_study_setting", false)) {
						Intent intent = new Intent(context,
								StudyGuideActivity.class);
						context.startActivity(intent);
					} else {
						startClockStudy();
					}
				}
			} else {
				if (!PreferenceHelper.getInstance(context).getBoolean(
						"boolean_show_study_setting", false)) {
					Intent intent = new Intent(context, StudyGuideActivity.class);
					context.startActivity(intent);
				} else {
					startFreeStudy();
				}
			}
			break;
		case R.id.title_right:
			PreferenceHelper.getInstance(context).putBoolean("guide_click_setting", false);
			settingTag.clearAnimations();
			settingTag.setVisibility(View.GONE);
			context.startActivity(new Intent(context, StudySettingActivity.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 刷新学习时间等设置的
	 */
	public void refreshStudyTime(){
		// Expects studyMode to already hold the new mode. It updates the title, saves the mode as
		// the last selection, then re-reads the stored length and moves the clock with
		// scrollToTime rather than the setTime used during setup.
		updateTitle();
		TomatoSelection.setLastSelection(context, this.studyMode);
		if (this.studyMode == 1) {
			// Same conversion as in initViews: seconds to minutes, e.g. 1800 → 30 → 0 h 30 min.
			int studyMinutes = PreferenceHelper.getInstance(context).getInt(
					"tomato_study_time", 1500) / 60;
			this.clockView.scrollToTime(studyMinutes / 60, studyMinutes % 60);
		} else if (this.studyMode == 0) {
			String[] times = PreferenceHelper.getInstance(context).getString(
					"study_set_time", "1:0").split(":");
			this.studyHours = Integer.valueOf(times[0]);
			this.studyMinutes = Integer.valueOf(times[1]);
			this.clockView.scrollToTime(this.studyHours, this.studyMinutes);
		} else {
			this.clockView.scrollToTime(0, 0);
		}
	}
	
	/**
	 * The clock accepts edits in modes 0 and 1 only.
	 */
	public void updateTitle(){
		if(this.studyMode == 1){
			this.titleText.setText(R.string.title_home_tomato);
			this.titleIcon.setImageResource(R.drawable.ic_study_tomato_small);
			this.clockView.setEditMode(true);
		}else if(this.studyMode == 0){
			this.titleText.setText(R.string.title_home_clock);
			this.titleIcon.setImageResource(R.drawable.ic_study_normal_small);
			this.clockView.setEditMode(true);
		}else{
			this.titleText.setText(R.string.title_home_free);
			this.titleIcon.setImageResource(R.drawable.ic_study_free_small);
			this.clockView.setEditMode(false);
		}
	}
	
	private void showModeDialog() {
		// The dialog is built once and reused. Each call toggles it, dismissing it when it is
		// already showing.
		if (this.modeDialog == null) {
			View modeView = LayoutInflater.from(this.context).inflate(
					R.layout.dialog_study_select_mode, null);
			// Each mode option gets its own listener object, which is given this view.
			modeView.findViewById(R.id.dialog_study_normal).setOnClickListener(
					new HomeHeadFirstTabListener(this));
			modeView.findViewById(R.id.dialog_study_tomato).setOnClickListener(
					new HomeHeadSecondTabListener(this));
			modeView.findViewById(R.id.dialog_study_free).setOnClickListener(
					new HomeHeadThirdTabListener(this));
			this.modeDialog = new Dialog(this.context, R.style.dialog);
			this.modeDialog.setContentView(modeView);
		}
		if (this.modeDialog != null) {
			if (this.modeDialog.isShowing()) {
				this.modeDialog.dismiss();
			} else {
				Window window = this.modeDialog.getWindow();
				// A transparent window background and a width of 7/8 of the screen are set before
				// every show, e.g. 1080 px → 945 px.
				window.setBackgroundDrawable(new ColorDrawable(0));
				WindowManager.LayoutParams params = window.getAttributes();
				params.width = ToastHelper.getScreenWidth(this.context) * 7 / 8;
				window.setAttributes(params);
				this.modeDialog.show();
			}
		}
	}
	
	/**
	 * 打开学习时间设置
	 */
	private void showClockPicker() {
		// Preselects the current clock hours and minutes. The result goes to a listener that holds
		// this view.
		DialogUtils.showTimePickDialog(this.context, this.studyHours,
				this.studyMinutes, new HomeHeadTimeSetListener(this));
	}

	/**
	 * 显示番茄学习设置框
	 */
	public void showTomatoSettings() {
		// Built once and toggled like the mode dialog. Both lengths are re-read from preferences
		// on every open, so the labels match the stored values, e.g. 300 s → "5分钟".
		if (this.tomatoDialog == null) {
			View tomatoView = LayoutInflater.from(this.context).inflate(
					R.layout.dialog_tomato_setting, null);
			this.tomatoStudyText = (TextView) tomatoView
					.findViewById(R.id.dialog_tomato_study_text);
			this.tomatoRelaxText = (TextView) tomatoView
					.findViewById(R.id.dialog_tomato_relax_text);
			tomatoView.findViewById(R.id.btn_time_pick_cancel)
					.setOnClickListener(new HomeHeadPopupDismissListener(this));
			tomatoView.findViewById(R.id.btn_time_pick).setOnClickListener(
					new HomeHeadSaveTimeListener(this));
			tomatoView.findViewById(R.id.dialog_item_tomato_study)
					.setOnClickListener(new HomeHeadPrimaryActionListener(this));
			tomatoView.findViewById(R.id.dialog_item_tomato_relax)
					.setOnClickListener(
							new HomeHeadSecondaryActionListener(this));
			this.tomatoDialog = new Dialog(this.context, R.style.dialog);
			this.tomatoDialog.setContentView(tomatoView);
		}
		if (this.tomatoDialog != null) {
			if (this.tomatoDialog.isShowing()) {
				this.tomatoDialog.dismiss();
			} else {
				// These fields also serve as the preselected values in showTomatoStudyPicker and
				// showRelaxPicker, which see 0 until this has run once.
				this.tomatoStudyTime = PreferenceHelper.getInstance(this.context).getInt(
						"tomato_study_time", 1500);
				this.tomatoRelaxTime = PreferenceHelper.getInstance(this.context).getInt(
						"tomato_relax_time", 300);
				// 设置默认值
				this.tomatoStudyText.setText(this.tomatoStudyTime / 60 + "分钟");
				this.tomatoRelaxText.setText(this.tomatoRelaxTime / 60 + "分钟");
				Window window = this.tomatoDialog.getWindow();
				window.setBackgroundDrawable(new ColorDrawable(0));
				WindowManager.LayoutParams params = window.getAttributes();
				params.width = ToastHelper.getScreenWidth(this.context) * 7 / 8;
				window.setAttributes(params);
				this.tomatoDialog.show();
			}
		}
	}

	/**
	 * 番茄学习学习时间
	 */
	public void showTomatoStudyPicker() {
		// Option values are seconds, matching "tomato_study_time": the label's minutes × 60, e.g.
		// 25 → 1500.
		List<OptionListAdapter.OptionItem> items = new ArrayList<OptionListAdapter.OptionItem>(2);
		OptionListAdapter.OptionItem item = new OptionListAdapter.OptionItem();
		item.label = "25分钟";
		item.value = 1500;
		items.add(item);
		item = new OptionListAdapter.OptionItem();
		item.label = "30分钟";
		item.value = 1800;
		items.add(item);
		item = new OptionListAdapter.OptionItem();
		item.label = "35分钟";
		item.value = 2100;
		items.add(item);
		item = new OptionListAdapter.OptionItem();
		item.label = "40分钟";
		item.value = 2400;
		items.add(item);
		item = new OptionListAdapter.OptionItem();
		item.label = "45分钟";
		item.value = 2700;
		items.add(item);
		DialogUtils.showSelectDialog(this.context, "学习时间", items,
				Integer.valueOf(this.tomatoStudyTime), new HomeHeadStudyDataListener(this));
	}

	/**
	 * 番茄学习休息时间
	 */
	public void showRelaxPicker() {
		// Relax options also use seconds, matching "tomato_relax_time": 5 min = 300 and 10 min =
		// 600.
		List<OptionListAdapter.OptionItem> items = new ArrayList<OptionListAdapter.OptionItem>(2);
		OptionListAdapter.OptionItem item = new OptionListAdapter.OptionItem();
		item.label = "5分钟";
		item.value = 300;
		items.add(item);
		item = new OptionListAdapter.OptionItem();
		item.label = "10分钟";
		item.value = 600;
		items.add(item);
		DialogUtils.showSelectDialog(this.context, "休息时间", items,
				Integer.valueOf(this.tomatoRelaxTime), new HomeHeadRelaxDataListener(this));
	}
	
	/**
	 * 学习时间和睡眠时间是否重叠
	 * @param sleeyTime
	 */
	public boolean hasAlarmConflict(int sleeyTime) {
		// Looks up the next alarm. When there is none, the result is always false.
		Alarm alarm = AlarmScheduler.findNextAlarm(this.context, 1);
		boolean conflict = false;
		if(alarm != null){
			// 下次闹钟时间
			long alarmTime = AlarmScheduler.computeTriggerTime(alarm);
			// The 1800000 and ×1000 factors treat times as milliseconds. studyFinish holds the
			// current time, and the study length is added in the second test.
			long studyFinish = ToastHelper.currentTimeMillis();
			// 睡眠时间快到了 30分钟之内不给学
			if (studyFinish + 1800000 > alarmTime) {
				ToastHelper.showToast(context,
						String.format(
								context.getString(sleepHintIds[AppUtils
										.randomIndex(sleepHintIds.length)]),
								ToastHelper.formatTime("HH:mm", alarmTime)));
				conflict = true;
			// 学习时间和闹钟重叠
			} else if (studyFinish + (sleeyTime + 600) * 1000 > alarmTime) {
				ToastHelper.showToast(
						context,
						String.format(
								context.getString(R.string.study_sleep_hint_1),
								ToastHelper.formatTime("HH:mm", alarmTime),
								(studyHours > 0 ? (studyHours + "小时"
										+ studyMinutes + "分钟")
										: (studyMinutes + "分钟"))));
				conflict = true;
			}
		}
		return conflict;
	}
	
	/**
	 * 番茄学习
	 */
	public void startTomatoStudy() {
		// Task times are whole seconds. The default 1500 s length ends 25 minutes after start, and
		// the task is type 2 with one tomato counted.
		int startTime = (int) (ToastHelper.currentTimeMillis() / 1000);
		MonitorTask task = new MonitorTask();
		task.startTime = startTime;
		task.timeOffset = PreferenceHelper.getInstance(this.context).getInt("tomato_study_time", 1500);
		task.endTime = task.startTime + task.timeOffset;
		task.tomatoNumber = 1;
		task.type = 2;
		task.finished = false;
		// Sets app status 6, starts detection with the task, asks MonitorService to stop, then
		// opens the studying screen with the same task under "extra_task".
		AppStatus.setStatus(this.context, 6);
		StudyDetectService.start(this.context,task);
		MonitorService.requestStop(this.context);
		Intent intent = new Intent(this.context, StudyingActivity.class);
		IntentExtras.putParcelable(intent, "extra_task", task);
		this.context.startActivity(intent);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("name", "番茄学习法");
		// After logging, the context is cast to Activity and finished, so this view must live in
		// an Activity context.
		Analytics.onEvent(this.context, "study", data);
		((Activity) this.context).finish();
	}

	public void startClockStudy() {
		int startTime = (int) (ToastHelper.currentTimeMillis() / 1000);
		// The length in seconds comes from the clock fields, e.g. 1:30 → (60 + 30) × 60 = 5400. A
		// conflict returns before any status, service or screen changes.
		int studyTime = (this.studyHours * 60 + this.studyMinutes) * 60;
		// 和闹钟冲突直接爬吧
		if (hasAlarmConflict(studyTime)) {
			return;
		}
		// 开始监控进程
		MonitorTask task = new MonitorTask();
		task.startTime = startTime;
		task.timeOffset = studyTime;
		task.endTime = task.startTime + task.timeOffset;
		// A type 1 task. Unlike the tomato task, no tomato count is set.
		task.type = 1;
		task.finished = false;
		AppStatus.setStatus(this.context, 6);
		StudyDetectService.start(this.context,task);
		MonitorService.requestStop(this.context);
		Intent intent = new Intent(this.context, StudyingActivity.class);
		IntentExtras.putParcelable(intent, "extra_task", task);
		this.context.startActivity(intent);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("time", String.valueOf(this.studyHours) + ":"
				+ String.valueOf(this.studyMinutes / 10));
		data.put("name", "正常的学习");
		Analytics.onEvent(this.context, "study", data);
		((Activity) this.context).finish();
	}

	public void startFreeStudy() {
		int startTime = (int) (ToastHelper.currentTimeMillis() / 1000);
		MonitorTask task = new MonitorTask();
		task.startTime = startTime;
		// Free study has no chosen length. The task ends a fixed 8 hours (28800 s) after start, is
		// type 4 and starts with notified set.
		task.endTime = startTime + 8 * 60 * 60;
		task.type = 4;
		task.finished = false;
		task.notified = true;
		AppStatus.setStatus(this.context, 6);
		StudyDetectService.start(this.context,task);
		MonitorService.requestStop(this.context);
		Intent intent = new Intent(this.context, StudyingActivity.class);
		IntentExtras.putParcelable(intent, "extra_task", task);
		this.context.startActivity(intent);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("name", "自由学习");
		Analytics.onEvent(this.context, "study", data);
		((Activity) this.context).finish();
	}
}
