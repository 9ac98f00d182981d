/*
 * Edits a single countdown lesson: with no "intent_lesson" parcel in the intent it creates a new
 * one (mode 1), otherwise it edits the one passed in (mode 2). onCreate copies the lesson into the
 * views and snapshots its repeat flag and the "top_lesson" pin. onBtnOk copies the views back,
 * inserts or updates through the account DAO, updates the pin, refreshes the top-lesson
 * notification, schedules the countdown alarm, logs an analytics event and finishes. The back key
 * goes through exitWithConfirm, which offers to save only when editing. deleteLesson repeats the
 * list screen's delete steps and then finishes.
 */
package com.valbelix.xueba.ui.tools;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.receiver.CountDownReceiver;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.DateUtils2;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.TitleView;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

public class CountDownOptionActivity extends BaseBrightnessActivity {
	
	TitleView titleView;
	
	EditText titleEdit;
	TextView dateText;
	TextView timeText;
	EditText placeEdit;
	SwitchButton repeatSwitch;
	SwitchButton topSwitch;
	View deleteButton;
	
	Lesson lesson;
    /**
     * Refers to this same activity instance.
     */
    Context context = this;

    /**
     * 1 means a new lesson is being created and 2 means an existing one is being edited; onBtnOk
     * and exitWithConfirm branch on it.
     */
    int mode;
    /**
     * originalRepeat and originalTop are snapshots taken in onCreate, which hasChanges compares
     * against.
     */
    int originalRepeat;
    long originalTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the layout inflates with it.
        setTheme(ThemeManager.getInstance(this).getThemeResId());

		setContentView(R.layout.activity_count_down_option);
		deleteButton = findViewById(R.id.count_down_delete);
		titleEdit = (EditText) findViewById(R.id.count_down_title);
		dateText = (TextView) findViewById(R.id.count_down_date);
		timeText = (TextView) findViewById(R.id.count_down_time);
		placeEdit = (EditText) findViewById(R.id.count_down_place);
		lesson = (Lesson) IntentExtras.getParcelable(getIntent(), "intent_lesson", Lesson.CREATOR);
		if(lesson == null){
			mode = 1;
			lesson = new Lesson();
			deleteButton.setVisibility(View.GONE);
		}else{
			mode = 2;
			deleteButton.setVisibility(View.VISIBLE);
		}
		
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setOnRightClickListener(new CountDownOptionOkClickListener(this));
		titleView.setOnLeftClickListener(new CountDownOptionSaveClickListener(this));
		
		titleEdit.setText(lesson.title);
		dateText.setText(lesson.date);
		timeText.setText(lesson.time);
		placeEdit.setText(lesson.place);
		// Places each cursor at the end of the prefilled text.
		titleEdit.setSelection(titleEdit.getText().toString().length());
		placeEdit.setSelection(placeEdit.getText().toString().length());
		repeatSwitch = (SwitchButton) findViewById(R.id.switch_button_repeat);
		originalRepeat = lesson.repeat;
		repeatSwitch.setChecked(lesson.repeat == 1);
		topSwitch = (SwitchButton) findViewById(R.id.switch_button_top);
        originalTop = PreferenceHelper.getInstance(context).getLong("top_lesson", 0L);
		// The pin switch starts on only when the stored pinned id equals this lesson's id.
		topSwitch.setChecked(originalTop == lesson.lessonId);
		repeatSwitch.setOnCheckedChangeListener(new CountDownSwitchListener(this));
		topSwitch.setOnCheckedChangeListener(new CountDownLessonSwitchListener(this));

        applyTheme();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so leaving depends on exitWithConfirm.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			exitWithConfirm();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public void onBtnOk(){
		String title = titleEdit.getText().toString();
		// Only an exactly empty title is rejected; a title of spaces passes and is saved.
		if(title.equals("")){
			Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
		}else{
			lesson.title = title;
			lesson.date = dateText.getText().toString();
			lesson.time = timeText.getText().toString();
			lesson.place = placeEdit.getText().toString();
			if(repeatSwitch.isChecked()){
				lesson.repeat = 1;
			}else{
				lesson.repeat = 0;
			}

			if(mode == 1){
				// insertLesson returning -1 aborts the save and the activity stays open; otherwise
				// the new row id, cast to int, becomes lessonId for the pin and the alarm below.
				long id = DaoProvider.getAccountDao(this).insertLesson(lesson);
				if(-1 == id)
					return;
				else
					lesson.lessonId = (int) id;
			}else if(mode == 2){
				DaoProvider.getAccountDao(this).updateLesson(lesson);
			}
			
			// The pinned id is read before any write, so the unpin branch can check whether this
			// lesson was the one pinned.
			long topId = PreferenceHelper.getInstance(context).getLong("top_lesson", 0L);
			if(topSwitch.isChecked()){
				PreferenceHelper.getInstance(context).putLong("top_lesson", (long) lesson.lessonId);
			}else{
				// Turning the switch off clears the pin only if this lesson held it; if lesson 5
				// is pinned and lesson 8 is saved unpinned, the pin stays 5.
				if(topId == lesson.lessonId){
					PreferenceHelper.getInstance(context).putLong("top_lesson", 0L);
				}
			}
			
			try {
				// A ParseException from the notification update skips the alarm scheduling, but
				// the save still completes and the screen still finishes.
				NotificationHelper.updateTopLessonNotification(this);
				AlarmScheduler.scheduleLessonCountdown(this, lesson);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", lesson.title);
			map.put("date", lesson.date);
			map.put("time", lesson.time);
			map.put("place", lesson.place);
			Analytics.onEvent(this, "countdown_save", map);
			
			finish();
		}
	}
	
	public void exitWithConfirm(){
		if(hasChanges()){
			// Only edit mode asks whether to save; unsaved input for a new lesson is discarded.
			if(mode == 2){
				DialogUtils.showTwoButtonHint(this, getString(R.string.btn_save), getString(R.string.btn_unsave), getString(R.string.app_name), "信息已修改，是否保存？", new CountDownOptionConfirmListener(this));
			}else{
				finish();
			}
		}else{
			finish();
		}
	}
	
	private boolean hasChanges(){
		// The last term compares the pin snapshot from onCreate with the preference's current
		// value.
		boolean result = !lesson.title.equals(titleEdit.getText().toString())
			|| !lesson.date.equals(dateText.getText().toString())
			|| !lesson.time.equals(timeText.getText().toString())
			|| !lesson.place.equals(placeEdit.getText().toString())
			|| lesson.repeat != originalRepeat
			|| originalTop != PreferenceHelper.getInstance(this).getLong("top_lesson", 0L);
		return result;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		// The row container and its text view open the same picker, so a tap on either works.
		case R.id.count_down_date_linear:
		case R.id.count_down_date:
			showDatePicker();
			break;
		case R.id.count_down_time_linear:
		case R.id.count_down_time:
			showTimePicker();
			break;
		case R.id.count_down_delete:
			DialogUtils.showTwoButtonHint(this, getString(R.string.btn_ok), getString(R.string.btn_cancel), getString(R.string.app_name), "确定删除？", new CountDownOptionRetryListener(this));
		default:
			break;
		}
	}
	
	private void showDatePicker(){

        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_date_pick, null);
        final NumberPicker yearPicker = (NumberPicker) contentView.findViewById(R.id.date_picker_year);
        final NumberPicker monthPicker = (NumberPicker) contentView.findViewById(R.id.date_picker_month);
        final NumberPicker dayPicker = (NumberPicker) contentView.findViewById(R.id.date_picker_day);

        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(contentView);
        Button okBtn = (Button) contentView.findViewById(R.id.btn_time_pick);
        Button cancelBtn = (Button) contentView.findViewById(R.id.btn_time_pick_cancel);

        // The day range is fixed at 1 to 31 for every month; all three pickers share one
        // value-change listener that receives them all.
        yearPicker.setMaxValue(2099);
        yearPicker.setMinValue(1900);
        monthPicker.setMaxValue(12);
        monthPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        dayPicker.setMinValue(1);
        try {
            Date date = DateUtils2.parseDateString(lesson.date);
            // getYear counts years since 1900 and getMonth starts at 0, hence +1900 and +1.
            yearPicker.setValue(1900 + date.getYear());
            monthPicker.setValue(date.getMonth() + 1);
            dayPicker.setValue(date.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
            // If the stored date does not parse, the method returns and no date dialog appears.
            return;
        }

        CountDownDatePickerListener pickerListener = new CountDownDatePickerListener(this, yearPicker, monthPicker, dayPicker);
        yearPicker.setOnValueChangedListener(pickerListener);
        monthPicker.setOnValueChangedListener(pickerListener);
        dayPicker.setOnValueChangedListener(pickerListener);

        okBtn.setOnClickListener(new CountDownDateConfirmListener(this, yearPicker, monthPicker, dayPicker, dialog));
        cancelBtn.setOnClickListener(new CountDownDismissListener(this, dialog));

        Window window = dialog.getWindow();
        // A ColorDrawable of 0 is fully transparent, so only the dialog layout's own background
        // shows.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog is 7/8 of the screen width, for example 945 pixels on a 1080-pixel screen.
        lp.width = ToastHelper.getScreenWidth(this) * 7 / 8;
        window.setAttributes(lp);
        dialog.show();
	}
	
	private void showTimePicker(){
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_time_pick, null);
        TimePicker timePicker = (TimePicker) contentView.findViewById(R.id.time_picker);
        Button okBtn = (Button) contentView.findViewById(R.id.btn_time_pick);
        Button cancelBtn = (Button) contentView.findViewById(R.id.btn_time_pick_cancel);
        TextView titleView = (TextView) contentView.findViewById(R.id.title);
        titleView.setText(R.string.dialog_title_exam_time);

        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(contentView);
        timePicker.setIs24HourView(true);

        try {
            // Date and time are parsed together; on failure the picker keeps its default time and
            // the dialog still opens.
            Date time = DateUtils2.parseDateTime(lesson.date + " " + lesson.time);
            timePicker.setCurrentHour(time.getHours());
            timePicker.setCurrentMinute(time.getMinutes());
        }catch (ParseException e){
            e.printStackTrace();
        }
        okBtn.setOnClickListener(new CountDownTimeConfirmListener(this, timePicker, dialog));
        cancelBtn.setOnClickListener(new CountDownDialogCancelListener(this, dialog));

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ToastHelper.getScreenWidth(this) * 7 / 8;
        window.setAttributes(lp);
        dialog.show();
	}
	
	final void deleteLesson(){
		DaoProvider.getAccountDao(this).deleteLesson(lesson);
		// Clears the pin if it named this lesson, matching the delete in CountDownActivity.
		if(PreferenceHelper.getInstance(context).getLong("top_lesson", 0L) == lesson.lessonId){
			PreferenceHelper.getInstance(context).putLong("top_lesson", 0L);
		}
		
        // Cancel the lesson's pending alarm and its notification
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Looks up the alarm with the same request code, receiver and action as the list screen,
        // so lessonId 7 cancels request 110 and notification 110.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, lesson.lessonId + 103, new Intent(this, CountDownReceiver.class).setAction("com.valbelix.xueba.action.br.COUNT_DOWN_LESSON"), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        NotificationHelper.cancelNotification(this, lesson.lessonId + 103);
        finish();
	}

    private void applyTheme(){
        // Each call binds a view id to a theme attribute, covering the page, the title bar, the
        // item block, six item labels and five dividers.
        themeApplier = new ThemeBuilder(this)
            .background(R.id.root, R.attr.page_background_color)
            .background(R.id.title, R.attr.title_background_color)
            .background(R.id.item, R.attr.item_background_drawable)
            .textColor(R.id.tv_item1, R.attr.item_text_color)
            .background(R.id.divide1, R.attr.dividing_line_color)
            .textColor(R.id.tv_item2, R.attr.item_text_color)
            .background(R.id.divide2, R.attr.dividing_line_color)
            .textColor(R.id.tv_item3, R.attr.item_text_color)
            .background(R.id.divide3, R.attr.dividing_line_color)
            .textColor(R.id.tv_item4, R.attr.item_text_color)
            .background(R.id.divide4, R.attr.dividing_line_color)
            .textColor(R.id.tv_item5, R.attr.item_text_color)
            .background(R.id.divide5, R.attr.dividing_line_color)
            .textColor(R.id.tv_item6, R.attr.item_text_color)
            .build();
    }
}
