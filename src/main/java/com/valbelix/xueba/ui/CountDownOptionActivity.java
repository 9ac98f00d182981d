/*
 * Adds or edits one countdown lesson. An "intent_lesson" extra selects edit mode (2) and shows the
 * delete button; without it the screen starts with a new Lesson in add mode (1). Date and time are
 * chosen in picker dialogs that write back through their listeners. onBtnOk stores the lesson,
 * updates the top_lesson pin, reschedules the pinned notification and the lesson's alarm, logs a
 * countdown_save event and finishes. Back goes through checkUnsavedChanges, which compares the
 * inputs with the lesson and with the values captured in onCreate.
 */
package com.valbelix.xueba.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valbelix.common.lib.numberpicker.NumberPicker;
import com.valbelix.common.lib.numberpicker.TimePicker;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.CountDownReceiver;
import com.valbelix.xueba.R;
import com.valbelix.xueba.db.DatabaseHelper;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.DateUtils2;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity编辑倒计时选项设置
 */
public class CountDownOptionActivity extends BaseActivity {

	
	TitleView titleView;
	
	View deleteButton;
	
	EditText nameInput;

	TextView dateText;

	TextView timeText;
	
	EditText placeInput;

	SwitchButton reminderSwitch;
	
	SwitchButton topSwitch;

	Lesson lesson;

	int mode; // 1表示添加, 2表示编辑
	
	Context context = this;

	/**
	 * Holds the reminder value from when the screen opened; checkUnsavedChanges treats any
	 * difference in lesson.reminder as an edit.
	 */
	int originalFlag;
	
	/**
	 * Holds the top_lesson preference from when the screen opened; if the stored pin differs at
	 * back time, that counts as an unsaved change.
	 */
	long originalTopLesson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countdown_option);

		// 控件
		deleteButton = findViewById(R.id.delete);
		nameInput = (EditText) findViewById(R.id.input_name);
		dateText = (TextView) findViewById(R.id.date);
		timeText = (TextView) findViewById(R.id.time);
		placeInput = (EditText) findViewById(R.id.input_place);

		// 获取编辑Lesson,无则为添加
		this.lesson = (Lesson) getIntent().getParcelableExtra("intent_lesson");
		if (lesson == null) {
			mode = 1;
			lesson = new Lesson();
			deleteButton.setVisibility(View.GONE);
		} else {
			mode = 2;
			deleteButton.setVisibility(View.VISIBLE);
		}

		// 标题栏
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setBackListener(new OptionTitleBackListener(this));
		titleView.setListener(new OptionTitleListener(this));

		// Lesson信息
		nameInput.setText(lesson.name);
		dateText.setText(lesson.date);
		timeText.setText(lesson.time);
		placeInput.setText(lesson.place);
		
		// Places the cursor after any existing text in both inputs.
		nameInput.setSelection(nameInput.getText().toString().length());
		placeInput.setSelection(placeInput.getText().toString().length());

		// 开启提醒
		reminderSwitch = (SwitchButton) findViewById(R.id.alarm_switch);
		originalFlag = lesson.reminder;
		reminderSwitch.setChecked(lesson.reminder == 1);
		
		// 开启置顶
		topSwitch = (SwitchButton) findViewById(R.id.top_switch);
		originalTopLesson = PreferenceHelper.getInstance(context).getLong("top_lesson", 0);
		// The top switch starts on only when the stored pin equals this lesson's id.
		topSwitch.setChecked(originalTopLesson == lesson.id);
		
		// 设置开启事件监听器
		reminderSwitch.setOnCheckedListener(new AlarmSwitchListener(this));
		topSwitch.setOnCheckedListener(new TopLessonSwitchListener(this));
		
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.date:
		case R.id.date_left_drawable:
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.number_picker_layout, null);
			final NumberPicker picker1900 = (NumberPicker) view.findViewById(R.id.picker_1900);
			final NumberPicker picker01 = (NumberPicker) view.findViewById(R.id.picker_01);
			final NumberPicker picker12 = (NumberPicker) view.findViewById(R.id.picker_12);
	
			final Dialog dateDialog = new Dialog(this, R.style.AlertDialog);
			dateDialog.setContentView(view);
	
			Button ok = (Button) view.findViewById(R.id.btn_ok);
			Button cancel = (Button) view.findViewById(R.id.btn_cancel);
	
			// The year picker spans 1900 to 2099, and the month and day pickers span 1 to 12 and 1
			// to 31.
			picker1900.setMaxValue(2099);
			picker1900.setMinValue(1900);
			picker01.setMaxValue(12);
			picker01.setMinValue(1);
			picker12.setMaxValue(31);
			picker12.setMinValue(1);
	
			try {
				// Date.getYear counts from 1900 and getMonth from 0, so both are shifted before
				// they go into the pickers; a getMonth of 0 shows as 1.
				Date date = DateUtils2.parseDateString(lesson.date);
				picker1900.setValue(date.getYear() + 1900);
				picker01.setValue(date.getMonth() + 1);
				picker12.setValue(date.getDate());
			} catch (ParseException e) {
				e.printStackTrace();
				// This break leaves the switch before any listener is attached or the dialog is
				// shown, so an unparseable lesson date opens no picker.
				break;
			}
			
			DatePickerChangeListener dateChangeListener = new DatePickerChangeListener(this, picker1900, picker01, picker12);
			picker1900.setOnValueChangedListener(dateChangeListener);
			picker01.setOnValueChangedListener(dateChangeListener);
			picker12.setOnValueChangedListener(dateChangeListener);
	
			ok.setOnClickListener(new DatePickerOkListener(this, dateDialog, picker1900, picker01, picker12));
			cancel.setOnClickListener(new DialogCancelListener(this, dateDialog));
	
			Window window = dateDialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			WindowManager.LayoutParams lp = window.getAttributes(); // 获取对话框当前的参数值
			// Both dialogs take 7/8 of the screen width; a 1080-pixel screen gives 945.
			lp.width = ToastHelper.getScreenWidth(this) * 7 / 8;
			window.setAttributes(lp);
	
			dateDialog.show();
			break;
		case R.id.time:
		case R.id.time_left_drawable:
			inflater = LayoutInflater.from(this);
			view = inflater.inflate(R.layout.time_picker_layout, null);
			final TimePicker timePicker = (TimePicker) view.findViewById(R.id.picker);
			ok = (Button) view.findViewById(R.id.btn_ok);
			cancel = (Button) view.findViewById(R.id.btn_cancel);
			TextView titleText = (TextView) view.findViewById(R.id.title);
			titleText.setText(R.string.dailog_time_default_title);
			
			final Dialog timeDialog = new Dialog(this, R.style.AlertDialog);
			timeDialog.setContentView(view);

			// 设置当前时间
			timePicker.setIs24HourView(true);
			try {
				// Date and time are joined with a space and parsed together. On failure the picker
				// keeps its default hour and minute, and unlike the date dialog, this one still
				// opens.
				Date date = DateUtils2.parseDateTime(lesson.date + " " + lesson.time);
				timePicker.setHour(date.getHours());
				timePicker.setMinute(date.getMinutes());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			ok.setOnClickListener(new TimePickerOkListener(this, timePicker, timeDialog));

			cancel.setOnClickListener(new TimePickerCancelListener(this, timeDialog));

			window = timeDialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			lp = window.getAttributes(); // 获取对话框当前的参数值
			lp.width = ToastHelper.getScreenWidth(this) * 7 / 8;
			window.setAttributes(lp);

			timeDialog.show();
			break;
		case R.id.delete:
			// Only the positive button acts, through DeleteConfirmListener; the negative button
			// has no listener and just closes the dialog.
			DialogInterface.OnClickListener listener = new DeleteConfirmListener(this);
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name).setMessage("确定删除？")
					.setPositiveButton(getString(R.string.app_ok), listener)
					.setNegativeButton(getString(R.string.app_cancel), null)
					.create();
			dialog.show();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here; checkUnsavedChanges decides whether to finish or
		// ask first.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			checkUnsavedChanges();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 删除当前倒计时，清除置顶并取消闹钟
	static void deleteLesson(CountDownOptionActivity activity) {
		// The alarm is looked up with request code lesson id + 3000 and FLAG_NO_CREATE, which
		// returns null when none was set. The notification with the same number is cancelled
		// before the screen finishes.
		DatabaseHelper.getInstance(activity).deleteLesson(activity.lesson);
		
		if(PreferenceHelper.getInstance(activity.context).getLong("top_lesson", 0) == activity.lesson.id)
			PreferenceHelper.getInstance(activity.context).putLong("top_lesson", 0L);
		
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pIntent = PendingIntent.getBroadcast(activity, (int) activity.lesson.id + 3000,
				new Intent(activity, CountDownReceiver.class), PendingIntent.FLAG_NO_CREATE);
		if(pIntent != null) {
			alarmManager.cancel(pIntent);
			pIntent.cancel();
		}
		
		NotificationHelper.cancelNotification(activity, (int) activity.lesson.id + 3000);
		
		activity.finish();
	}

	public final void checkUnsavedChanges() {
		// Each input is compared to the lesson with equals, so the lesson's name, date, time and
		// place must be non-null here.
		boolean changed = !lesson.name.equals(nameInput.getText().toString())
				|| !lesson.date.equals(dateText.getText().toString())
				|| !lesson.time.equals(timeText.getText().toString())
				|| !lesson.place.equals(placeInput.getText().toString())
				|| lesson.reminder != originalFlag
				|| originalTopLesson != PreferenceHelper.getInstance(this).getLong("top_lesson", 0);
		if (changed) {
			// Only edit mode asks whether to save. In add mode, changed or not, the screen
			// finishes and the entered data is dropped.
			if (mode == 2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog dialog = builder
						.setTitle(R.string.app_name)
						.setMessage("考试信息已修改，是否保存？")
						.setPositiveButton(getString(R.string.app_save),
								new SaveDialogOkListener(this))
						.setNegativeButton(getString(R.string.app_no),
								new SaveDialogCancelListener(this)).create();
				dialog.show();
			} else {
				finish();
			}
			return;
		}
		finish();
	}

	public void onBtnOk() {
		String name = nameInput.getText().toString();
		// An empty title stops the save with a toast and leaves the screen open; nothing is
		// stored.
		if (name.equals("")) {
			Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		lesson.name = name;
		lesson.date = dateText.getText().toString();
		lesson.time = timeText.getText().toString();
		lesson.place = placeInput.getText().toString();
		if (reminderSwitch.isChecked()) {
			lesson.reminder = 1;
		} else {
			lesson.reminder = 0;
		}
		
		// 操作数据库
		if (mode == 1) {
			// A result of -1 means the insert failed, and the method returns with the screen still
			// open. Otherwise the new id is stored on the lesson, so the pin and the alarm code
			// (id + 3000) below use it.
			long id = DatabaseHelper.getInstance(this).insertLesson(lesson);
			if(-1 == id) {
				return;
			}
			lesson.id = id;
		} else if (mode == 2) {
			DatabaseHelper.getInstance(this).updateLesson(lesson);
		}
		
		// The old pin is read before it is changed so the rescheduling block can tell whether the
		// pin moved.
		long oldTopLessonId = PreferenceHelper.getInstance(context).getLong("top_lesson", 0);
		// Turning the switch off clears the pin only when this lesson held it, so another lesson's
		// pin stays.
		if(topSwitch.isChecked()) {
			PreferenceHelper.getInstance(context).putLong("top_lesson", lesson.id);
		} else {
			if(oldTopLessonId == lesson.id) {
				PreferenceHelper.getInstance(context).putLong("top_lesson", 0L);
			}
		}
		
		// 闹钟重置
		try {
			// Whenever a lesson is pinned its notification is rescheduled. The old one, code id +
			// 3000, is cancelled when the pin moved to another lesson or was cleared; 0 means none
			// pinned. A date that fails to parse skips the rest of this block, including
			// AlarmScheduler.scheduleLessonCountdown, but the save still finishes.
			long topLessonId = PreferenceHelper.getInstance(context).getLong("top_lesson", 0);
			if(oldTopLessonId == 0) {
				if(topLessonId != 0) {
					Lesson topLesson = DatabaseHelper.getInstance(this).getLesson(topLessonId);
					if(topLesson != null) {
						NotificationHelper.schedule(this, topLesson, DateUtils2.toMillis(topLesson.date));
					}
				}
			} else {
				if(topLessonId != 0) {
					Lesson topLesson = DatabaseHelper.getInstance(this).getLesson(topLessonId);
					if(topLesson != null) {
						NotificationHelper.schedule(this, topLesson, DateUtils2.toMillis(topLesson.date));
						// Example: with lesson 7 pinned before and lesson 9 now, lesson 9 is
						// scheduled and notification 3007 is cancelled; re-saving lesson 7 while
						// it stays pinned only reschedules it.
						if(topLessonId != oldTopLessonId) {
							NotificationHelper.cancelNotification(this, (int) oldTopLessonId + 3000);
						}
					}
				} else {
					NotificationHelper.cancelNotification(this, (int) oldTopLessonId + 3000);
				}
			}
			// 启用自定义闹钟
			AlarmScheduler.scheduleLessonCountdown(this, lesson);
		} catch (ParseException e) { e.printStackTrace(); }
		
		// 统计代码
		Map<String, String> map = new HashMap<String, String>();
		// The event is logged even when rescheduling hit a ParseException, since that exception is
		// caught above.
		map.put("name", lesson.name);
		map.put("date", lesson.date);
		map.put("time", lesson.time);
		map.put("place", lesson.place);
		MobclickAgent.onEvent(this, "countdown_save", map);
		
		finish();
	}

}
