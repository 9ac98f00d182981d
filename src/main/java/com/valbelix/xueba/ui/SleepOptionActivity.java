/*
 * Edits a new or existing bedtime alarm and saves it through AlarmScheduler. onCreate takes the
 * alarm from the intent, or a fresh Alarm when none is given, and works on a copy so
 * confirmDiscard can compare the edit with the untouched original. Ringtone and mode are chosen in
 * other activities whose results return to onActivityResult under request codes 2 and 3, while
 * weekdays are edited in a dialog through weekdaySelector. onBtnOk writes the picker time, adds or
 * updates the alarm depending on whether its id is -1, shows how long until it fires and logs an
 * analytics event.
 */
package com.valbelix.xueba.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valbelix.common.lib.numberpicker.TimePicker;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ModeAnimator;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.RepeatDays;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 添加或修改早睡闹钟Activity
 */
public class SleepOptionActivity extends BaseActivity {
    // 模式
    int creationMode;
    // 闹钟实例
    Alarm originalAlarm;
    /**
     * Working copy of originalAlarm; every edit goes here so the original stays fixed for the
     * comparison in confirmDiscard.
     */
    Alarm alarm;

    // 时间选择器
    TimePicker timePicker;
    // 标题
    TitleView titleView;

    // 星期选择器
    RepeatDays weekdaySelector = new RepeatDays(0);
    TextView weekdayText;
    
    // 提示
    TextView infoText;
    
    // 延时唤醒
    SwitchButton delaySwitch;
    
    // 铃声
    TextView ringtoneText;
    
    // 模式
    TextView modeText;
    
    // 删除闹钟
    View deleteView;

    private void updateRingtone() {
    	if (alarm != null) {
	        // A null URI and the value silent both show the silent label, as does a URI that
	        // RingtoneManager cannot resolve to a ringtone.
	        if (alarm.alertUri == null || alarm.alertUri.equals("silent")) {
	            ringtoneText.setText("静音");
	        } else {
	            Ringtone tone = RingtoneManager.getRingtone(this, Uri.parse(alarm.alertUri));
	            if (tone != null) {
	            	Logger logger = this.logger;
	            	String message = "ringtone is " + tone.getTitle(this);
	                ringtoneText.setText(tone.getTitle(this));
	            } else {
	                ringtoneText.setText("静音");
	            }
	        }
    	}
    }
    
    private void updateMode() {
    	// Only modes 1 and 2 set text; any other value leaves the label unchanged.
    	if (alarm.sleepMode == 1)
    		modeText.setText(2131099814);
    	else if (alarm.sleepMode == 2)
    		modeText.setText(2131099815);
    }

    /**
     * 时间已修改时询问是否保存
     */
    public final boolean confirmDiscard() {
        // The picker time is copied in first so a changed hour or minute counts in the equals
        // check; false lets the back key act normally, true means the dialog now decides.
        alarm.hour = timePicker.getCurrentHour();
        alarm.minute = timePicker.getCurrentMinute();
        if (alarm.equals(originalAlarm)) {
            return false;
        }
        
        new AlertDialog.Builder(this)
                .setTitle(2131099730)
                .setMessage("早睡时间已修改，需要保存吗？")
                .setPositiveButton(getString(2131099733), new SaveConfirmListener(this))
                .setNegativeButton(getString(2131099734), new SaveCancelListener(this))
                .create().show();
        return true;
    }

    public void deleteAlarm(View view) {
        new AlertDialog.Builder(this)
        .setTitle(2131099730)
        .setMessage(2131099824)
        .setPositiveButton(getString(2131099731), new DeleteConfirmListener(this))
        .setNegativeButton(getString(2131099732), null).create().show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2 is the ringtone picker and code 3 is SleepModeActivity, matching the
        // startActivityForResult calls in onClick.
        switch (requestCode) {
            case 2:
            	if (data != null && resultCode == RESULT_OK) {
	                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	                // A null picked URI means the user chose silent, stored as the string silent,
	                // which updateRingtone shows as the silent label.
	                alarm.alertUri = (uri != null) ? uri.toString() : "silent";
	                updateRingtone();
                }
                break;
            case 3:
            	if (data != null && resultCode == RESULT_OK) {
            		// Falls back to mode 1 when the result carries no mode extra.
            		alarm.sleepMode = data.getIntExtra("mode", 1);
            		updateMode();
	            }
                break;
            default:
                break;
        }
        
    }

    public void onBtnOk() {
        View currentFocus = timePicker.getFocusedChild();
        if (currentFocus != null) {
        	currentFocus.clearFocus();
        }
        
        alarm.enabled = true;
        alarm.hour = timePicker.getCurrentHour();
        alarm.minute = timePicker.getCurrentMinute();

        long time;
        // An alarmId of -1 marks an alarm not yet stored, so it is added; otherwise the stored one
        // is updated. Either call returns the trigger time in ms.
        if (alarm.alarmId == -1) {
            time = AlarmScheduler.addAlarm(this, alarm);
        } else {
            time = AlarmScheduler.setAlarm(this, alarm);
        }

        // diff is the wait until the alarm fires: saving at 21:00 for 23:00 gives 7200000 ms for
        // buildSnoozeMessage; a zero or negative wait shows no toast.
        long diff = time - System.currentTimeMillis();
        if (diff > 0) {
        	ToastHelper.showToast(this, AlarmScheduler.buildSnoozeMessage(diff, 1));
        }
        HashMap<String, String> alarmMap = new HashMap<String, String>();
        // Minutes are bucketed for the analytics event: 23:45 is logged as 23:30 and 23:10 as
        // 23:00.
        alarmMap.put("time", new StringBuilder(String.valueOf(alarm.hour)).append(":").append(
                alarm.minute >= 30 ? "30" : "00").toString());
        alarmMap.put("weekday", String.valueOf(alarm.daysOfWeek.describe(this, true)));
        alarmMap.put("delay", String.valueOf(alarm.snoozeEnabled));
        alarmMap.put("mode", alarm.sleepMode == 1 ? "剽悍" : "温柔");
        MobclickAgent.onEvent(this, "sleep_alarm_save", alarmMap);
        finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weekday_picker_btn:
            	String[] weekdayShort = getResources().getStringArray(2131427329);
            	// The selector is reset from the alarm before each dialog, so ticks left from a
            	// dialog closed with cancel do not carry over.
            	weekdaySelector.copyFrom(alarm.daysOfWeek);
            	new AlertDialog.Builder(this)
            			.setTitle(getString(2131099762))
            			.setMultiChoiceItems(weekdayShort, weekdaySelector.toBooleanArray(), new WeekdayChangeListener(this))
            			.setPositiveButton(getString(2131099731), new WeekdayConfirmListener(this))
            			.setNegativeButton(getString(2131099732), null).create().show();
                break;
            case R.id.alarm_ringtone_btn:
            	// The picker opens with default and silent entries and the current URI
            	// preselected; any exception while opening it is swallowed and nothing changes.
            	try {
                    Intent intentPick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                    intentPick
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(alarm.alertUri));
                    intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    startActivityForResult(intentPick, 2);
                } catch (Exception e) {
                    // 无法打开铃声选择时忽略
                }
                break;
            case R.id.sleep_mode_btn:
            	Intent intent = new Intent(this, SleepModeActivity.class);
            	intent.putExtra("mode", alarm.sleepMode);
            	startActivityForResult(intent, 3);
            	// The transition animation runs only above API level 4 (DONUT).
            	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                    new ModeAnimator(this, 2130968580, 2130968581);
                }
            	break;
            case R.id.delay_btn:
            	// Tapping the delay row flips the switch, just as tapping the switch itself would.
            	boolean delay = delaySwitch.isChecked();
            	delaySwitch.setChecked(!delay);
            	break;
            default:
            	break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903060);

        deleteView = findViewById(R.id.delete_btn);

        originalAlarm = getIntent().getParcelableExtra("intent_alarm");
        // No alarm extra means creating: creationMode 1, a new Alarm and no delete button; with an
        // extra the alarm is edited in creationMode 2.
        if (originalAlarm == null) {
            creationMode = 1;
            originalAlarm = new Alarm();
            deleteView.setVisibility(View.GONE);
        } else {
            creationMode = 2;
            deleteView.setVisibility(View.VISIBLE);
        }
        alarm = originalAlarm.copy();

        timePicker = (TimePicker) findViewById(R.id.alarm_time_picker);
        titleView = (TitleView) findViewById(R.id.title);
        weekdayText = (TextView) findViewById(R.id.weekday_text);
        weekdayText.setText(alarm.daysOfWeek.describe(this, true));
        weekdaySelector.copyFrom(alarm.daysOfWeek);
        
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(alarm.hour);
        timePicker.setCurrentMinute(alarm.minute);

        titleView.setOnLeftClickListener(new TitleBackListener(this));
        titleView.setOnRightClickListener(new TitleSaveListener(this));
        
        infoText = (TextView) findViewById(R.id.alarm_time_text);
        delaySwitch = (SwitchButton) findViewById(R.id.delay_switch);
        delaySwitch.setChecked(alarm.snoozeEnabled);
        delaySwitch.setOnCheckedChangeListener(new DelaySwitchListener(this));
        
        ringtoneText = (TextView) findViewById(R.id.alarm_ringtone_text);
        updateRingtone();
        
        modeText = (TextView) findViewById(R.id.sleep_mode_text);
        updateMode();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when confirmDiscard has shown its save dialog; an unchanged alarm
        // lets the screen close normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && confirmDiscard()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
}
