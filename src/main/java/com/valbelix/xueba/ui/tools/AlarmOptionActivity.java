/*
 * Lets the user create or edit one alarm, whose type and optional existing alarm come from the
 * launching intent. loadAlarm keeps the passed alarm, or a fresh one, as originalAlarm and puts a
 * copy in editingAlarm. Switches, dialogs and activity results then change only that copy. onBtnOk
 * checks usage-access permission and the early-sleep window, then hands the copy to AlarmScheduler
 * to add or update it, logs an analytics event and finishes. On back, hasUnsavedChanges compares
 * the copy with the original and asks whether to save. Several listener objects are built with
 * this activity as their argument and drive its public methods.
 */
package com.valbelix.xueba.ui.tools;

import android.app.Activity;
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
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.RepeatDays;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.HintUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.UsageAccessUtil;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.profile.HintBackgroundActivity;
import com.valbelix.xueba.ui.profile.HintListActivity;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.TitleView;

import java.util.HashMap;

public class AlarmOptionActivity extends BaseBrightnessActivity {
    /**
     * Working copy that every control writes into; it is what gets scheduled on save.
     */
    protected Alarm editingAlarm;
    /**
     * Baseline as received (or freshly built for a new alarm); it is never edited, so
     * hasUnsavedChanges can detect changes by comparing editingAlarm against it.
     */
    protected Alarm originalAlarm;
    /**
     * Scratch day set for the weekday dialog, reseeded from editingAlarm.daysOfWeek each time the
     * dialog opens so it starts from the alarm's current days.
     */
    protected RepeatDays weekdays = new RepeatDays(0);
    protected TitleView titleView;
    protected TextView weekdayContent;
    protected TextView delayTitle;
    protected TextView mystyleText;
    protected TextView customText;
    protected TimePicker timePicker;
    protected SwitchButton delaySwitch;
    protected SwitchButton ringtoneSwitch;
    protected TextView ringtoneContent;
    protected TextView modeTitle;
    protected TextView modeContent;
    protected SwitchButton studySwitch;
    protected TextView studyTimeText;
    protected View deleteItem;

    /**
     * 1 when no alarm was passed in (creating), 2 when an existing alarm is being edited.
     */
    int editState;
    /**
     * Read from the intent with default 1; it picks the titles, which permission check runs on
     * save and which analytics event is logged.
     */
    int alarmType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme runs before initViews calls setContentView, so the inflated views pick up the
        // chosen theme; loadAlarm needs the views bound first, and the theme applier is built last
        // over the finished layout.
        super.onCreate(savedInstanceState);
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        initViews();
        loadAlarm();
        applyThemeAttrs();
    }

    private void initViews() {
        setContentView(R.layout.activity_alarm_option);
        titleView = (TitleView) findViewById(R.id.title);
        deleteItem = findViewById(R.id.alarm_option_delete_item);
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        titleView = (TitleView) findViewById(R.id.title);
        weekdayContent = (TextView) findViewById(R.id.alarm_option_weekday_content);
        delayTitle = (TextView) findViewById(R.id.alarm_option_delay_title);
        delaySwitch = (SwitchButton) findViewById(R.id.switch_button);
        ringtoneSwitch = (SwitchButton) findViewById(R.id.alarm_option_ringtone_switch_switch);
        ringtoneContent = (TextView) findViewById(R.id.alarm_option_ringtone_content);
        modeContent = (TextView) findViewById(R.id.alarm_option_mode_content);
        modeTitle = (TextView) findViewById(R.id.alarm_option_mode_title);
        studyTimeText = (TextView) findViewById(R.id.alarm_option_study_time);
        studySwitch = (SwitchButton) findViewById(R.id.alarm_option_study_switch);
        mystyleText = (TextView) findViewById(R.id.alarm_option_mystyle_text);
        customText = (TextView) findViewById(R.id.alarm_option_custom_text);
    }

    /**
     * Fills the screen from the intent, branching between creating and editing and adapting the
     * labels to the alarm type.
     */
    private void loadAlarm() {
        // A missing type extra falls back to 1, the type that gets the sleep strings below.
        alarmType = getIntent().getIntExtra("extra_alarm_type", 1);
        originalAlarm = IntentExtras.getParcelable(getIntent(), "extra_alarm", Alarm.CREATOR);
        if (originalAlarm == null) {
            editState = 1;
            // A new alarm has nothing to delete, so the delete row is hidden.
            originalAlarm = new Alarm(alarmType);
            deleteItem.setVisibility(View.GONE);
        } else {
            editState = 2;
            deleteItem.setVisibility(View.VISIBLE);
        }
        // Only types 1 to 3 change the labels; any other value keeps the layout's defaults.
        switch (alarmType) {
            case 1:
                titleView.setTitle(R.string.title_sleep_option);
                delayTitle.setText(R.string.btn_txt_sleep_delay);
                modeTitle.setText(R.string.title_sleep_mode);
                break;
            case 2:
                titleView.setTitle(R.string.title_getup_option);
                delayTitle.setText(R.string.btn_txt_getup_delay);
                modeTitle.setText(R.string.title_getup_mode);
                break;
            case 3:
                delayTitle.setText(R.string.btn_txt_sleep_delay);
                // Type 3 has no mode row; it shows the study section instead, whose switch and
                // duration feed onBtnOk and pickStudyTime.
                findViewById(R.id.alarm_option_mode_divide).setVisibility(View.GONE);
                findViewById(R.id.alarm_option_mode_item).setVisibility(View.GONE);
                findViewById(R.id.alarm_option_study).setVisibility(View.VISIBLE);
                titleView.setTitle(R.string.title_notif_option);
                modeTitle.setText(R.string.title_notif_mode);
                break;
        }
        // Copying here keeps originalAlarm untouched, which the equality check in
        // hasUnsavedChanges depends on.
        editingAlarm = originalAlarm.copy();
        weekdayContent.setText(editingAlarm.daysOfWeek.describe(this, true));
        weekdays.copyFrom(editingAlarm.daysOfWeek);
        // The picker always shows 24-hour time, so hour holds 0 to 23 with no AM/PM step.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(editingAlarm.hour);
        timePicker.setCurrentMinute(editingAlarm.minute);
        titleView.setOnRightClickListener(new AlarmOptionOkListener(this));
        titleView.setOnLeftClickListener(new AlarmOptionCloseListener(this));
        delaySwitch.setChecked(editingAlarm.snoozeEnabled);
        delaySwitch.setOnCheckedChangeListener(new AlarmOptionSwitchListener(this));
        studySwitch.setChecked(editingAlarm.studyRude);
        studySwitch.setOnCheckedChangeListener(new AlarmOptionFirstSwitchListener(this));
        ringtoneSwitch.setChecked(editingAlarm.ringtoneEnabled);
        // false only refreshes the ringtone label and does not force the ringtone switch on.
        updateRingtoneText(false);
        ringtoneSwitch.setOnCheckedChangeListener(new AlarmOptionSecondSwitchListener(this));
        updateStudyTimeText();
        updateModeText();
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so the yes/no labels reflect changes made in
        // HintBackgroundActivity or HintListActivity, which are opened from here with
        // startActivity.
        super.onResume();
        if (CircleIcons.getMyStyleBackground(this, true) != null) {
            mystyleText.setText(R.string.text_custom_set_yes);
        } else {
            mystyleText.setText(R.string.text_custom_set_no);
        }
        // Each alarm type has its own custom hint, so the lookup follows originalAlarm's type;
        // other types leave customText as it was.
        switch (originalAlarm.alarmType) {
            case 1:
                if (HintUtils.getCustomSleepHint(this) != null) {
                    customText.setText(R.string.text_custom_set_yes);
                } else {
                    customText.setText(R.string.text_custom_set_no);
                }
                break;
            case 2:
                if (HintUtils.getCustomGetupHint(this) != null) {
                    customText.setText(R.string.text_custom_set_yes);
                } else {
                    customText.setText(R.string.text_custom_set_no);
                }
                break;
            case 3:
                if (HintUtils.getCustomNotifHint(this) != null) {
                    customText.setText(R.string.text_custom_set_yes);
                } else {
                    customText.setText(R.string.text_custom_set_no);
                }
                break;
        }
    }

    /**
     * studyTime is a minute count shown as hours plus minutes, e.g. 95 becomes 1 hour and 35
     * minutes.
     */
    public void updateStudyTimeText() {
        int hour = editingAlarm.studyTime / 60;
        int minute = editingAlarm.studyTime % 60;
        studyTimeText.setText(hour + "小时" + minute + "分钟");
    }

    /**
     * Only asks for confirmation; the delete itself happens in AlarmOptionDeleteConfirmListener if
     * the user confirms.
     */
    public void deleteAlarm(View view) {
        DialogUtils.showTwoButtonHintRes(this, R.string.btn_ok, R.string.btn_cancel,
                R.string.app_name, R.string.option_delete_hint, new AlarmOptionDeleteConfirmListener(this));
    }

    public void showWeekdayPicker() {
        String[] weekdayNames = getResources().getStringArray(R.array.weekday);

        // The dialog's initial checks come from weekdays.toBooleanArray(), so weekdays is reset to
        // the alarm's days before it is shown; Cancel has a null listener and only dismisses.
        weekdays.copyFrom(editingAlarm.daysOfWeek);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_title_weekpick))
                .setMultiChoiceItems(weekdayNames, weekdays.toBooleanArray(), new AlarmOptionDayChoiceListener(this))
                .setPositiveButton(getString(R.string.btn_ok), new AlarmOptionRepeatDialogListener(this))
                .setNegativeButton(getString(R.string.btn_cancel), null).create().show();
    }

    /**
     * Validates, commits the picker time and schedules the alarm. Any early return leaves the
     * screen open and nothing saved.
     */
    public void onBtnOk() {
        // Runs only above KITKAT_WATCH (API 21 and later). Type 1 always needs usage access, and
        // type 3 needs it only when the study switch is on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (alarmType == 1) {
                // When the settings screen exists but access is not granted, the guide is shown
                // and the save is abandoned. When the screen does not exist, only a warning dialog
                // is shown and saving goes on.
                if (UsageAccessUtil.isUsageAccessSettingsAvailable(this)) {
                    if (!UsageAccessUtil.hasUsageStats(this)) {
                        UsageAccessUtil.showUsageAccessGuide(this);
                        return;
                    }
                } else {
                    DialogUtils.showDetectDialog(this, 0, "你的手机很特别，监督功能可能会失效，程序员哥哥正在解决...", "知道惹", null);
                }
            } else if (alarmType == 3 && studySwitch.isChecked()) {
                if (UsageAccessUtil.isUsageAccessSettingsAvailable(this)) {
                    if (!UsageAccessUtil.hasUsageStats(this)) {
                        UsageAccessUtil.showUsageAccessGuide(this);
                        return;
                    }
                } else {
                    DialogUtils.showDetectDialog(this, 0, "你的手机很特别，监督功能可能会失效，程序员哥哥正在解决...", "知道惹", null);
                }
            }

        }
        // Clearing focus from the picker's child lets a value still being typed settle before the
        // current hour and minute are read.
        View view = timePicker.getFocusedChild();
        if (view != null) {
            view.clearFocus();
        }
        // Saving always turns the alarm on, whatever its earlier enabled state.
        editingAlarm.enabled = true;
        editingAlarm.hour = timePicker.getCurrentHour();
        editingAlarm.minute = timePicker.getCurrentMinute();

        // While early sleep is running, an alarm within two hours of its start is refused
        if (AppStatus.getStatus(this) == 3) {
            // Example: early sleep started at 22:00 gives a limit of 00:00, so a trigger at 23:30
            // is refused and one at 00:30 is allowed. With no stored start time, the limit is two
            // hours from now.
            long triggerTime = AlarmScheduler.computeTriggerTime(editingAlarm);
            long time = PreferenceHelper.getInstance(this).getLong("start_sleep_time_mill",
                    System.currentTimeMillis()) + 2 * 60 * 60 * 1000;
            if (triggerTime <= time) {
                ToastHelper.show(this, ToastHelper.formatTime("HH:mm", triggerTime) + "还在早睡中，不能设定闹钟");
                return;
            }
        }
        long time;
        // An id of -1 marks an alarm not yet stored, so it is added; otherwise the existing entry
        // is updated. Both calls return a trigger time.
        if (editingAlarm.alarmId == -1) {
            time = AlarmScheduler.addAlarm(this, editingAlarm);
        } else {
            time = AlarmScheduler.setAlarm(this, editingAlarm);
        }
        // The toast shows only for a trigger in the future; a zero or negative delta gives no
        // message.
        long delta = time - System.currentTimeMillis();
        if (delta > 0)
            ToastHelper.show(this, AlarmScheduler.buildSnoozeMessage(delta, alarmType));

        HashMap<String, String> params = new HashMap<String, String>();
        // The minute is bucketed to the half hour, so 7:45 logs as "7:30" and 7:10 as "7:00"; the
        // hour is not zero-padded.
        params.put("time", "" + String.valueOf(editingAlarm.hour) + ":"
                + (editingAlarm.minute >= 30 ? "30" : "00"));
        params.put("weekday", String.valueOf(editingAlarm.daysOfWeek.describe(this, true)));
        params.put("delay", String.valueOf(editingAlarm.snoozeEnabled));
        // Any sleepMode other than 1 logs the second label, including values updateModeText would
        // not display.
        params.put("mode", editingAlarm.sleepMode == 1 ? "剽悍" : "温柔");
        if (alarmType == 1) {
            Analytics.logEvent(this, "alarm_sleep_save", params);
        } else if (alarmType == 2) {
            Analytics.logEvent(this, "alarm_getup_save", params);
        } else if (alarmType == 3) {
            Analytics.logEvent(this, "alarm_study_save", params);
        }
        finish();
    }

    /**
     * Dispatches row taps by view id. Tapping a toggle row flips its switch, so the whole row acts
     * as the switch.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alarm_option_weekday_item:
                showWeekdayPicker();
                break;
            case R.id.alarm_option_mystyle_linear:
                openBackgroundHint();
                break;
            case R.id.alarm_option_custom_linear:
                openCustomHint();
                break;
            case R.id.alarm_option_delay_item:
                delaySwitch.setChecked(!delaySwitch.isChecked());
                break;
            case R.id.alarm_option_ringtone_item:
                pickRingtone();
                break;
            case R.id.alarm_option_ringtone_switch_item:
                ringtoneSwitch.setChecked(!ringtoneSwitch.isChecked());
                break;
            case R.id.alarm_option_mode_item:
                // The chosen mode comes back in onActivityResult under request code 3.
                Intent intent = new Intent(this, AlarmModeActivity.class);
                intent.putExtra("extra_alarm_mode", editingAlarm.sleepMode);
                intent.putExtra("extra_alarm_type", alarmType);
                startActivityForResult(intent, 3);
                break;
            case R.id.alarm_option_study_time_linear:
                pickStudyTime();
                break;
            case R.id.alarm_option_study_switch_linear:
                studySwitch.setChecked(!studySwitch.isChecked());
                break;
        }
    }

    /**
     * Opens the hint list labelled and indexed for this alarm's type; types other than 1 to 3 get
     * no extras.
     */
    private void openCustomHint() {
        Intent intent = new Intent(this, HintListActivity.class);
        switch (originalAlarm.alarmType) {
            case 1:
                intent.putExtra("extra_from", "我要早睡");
                intent.putExtra("extra_custom_hint", 0);
                break;
            case 2:
                intent.putExtra("extra_from", "我要早起");
                intent.putExtra("extra_custom_hint", 1);
                break;
            case 3:
                intent.putExtra("extra_from", "定时学习");
                intent.putExtra("extra_custom_hint", 5);
                break;
        }
        startActivity(intent);
    }

    /**
     * Opens the background editor with a source label for the alarm type; onResume refreshes
     * mystyleText afterwards.
     */
    private void openBackgroundHint() {
        Intent intent = new Intent(this, HintBackgroundActivity.class);
        switch (originalAlarm.alarmType) {
            case 1:
                intent.putExtra("extra_from", "我要早睡");
                break;
            case 2:
                intent.putExtra("extra_from", "我要早起");
                break;
            case 3:
                intent.putExtra("extra_from", "定时学习");
                break;
        }
        startActivity(intent);
    }


    /**
     * Shows the ringtone title, or the muted label for the "silent" marker, a null uri or a uri
     * that resolves to no ringtone. isOn is true right after a new pick, to switch the ringtone
     * on.
     */
    public void updateRingtoneText(boolean isOn) {
        if (editingAlarm != null) {
            if (editingAlarm.alertUri != null) {
                // Any exception while looking up the title is swallowed, leaving the previous
                // label in place.
                try {
                    if (editingAlarm.alertUri.equals("silent")) {
                        ringtoneContent.setText("静音");
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(editingAlarm.alertUri));
                        if (ringtone != null) {
                            Logger.debug("ringtone is " + ringtone.getTitle(this));
                            ringtoneContent.setText(ringtone.getTitle(this));
                        } else {
                            ringtoneContent.setText("静音");
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                ringtoneContent.setText("静音");
            }
        }
        // Ringtones are muted while the alarm's ringtone is disabled, so that state overrides the
        // looked-up title.
        if (isOn) {
            ringtoneSwitch.setChecked(true);
        } else if (!editingAlarm.ringtoneEnabled) {
            ringtoneContent.setText("静音");
        }
    }

    /**
     * Opens the system alarm-tone picker with the current uri preselected and the silent choice
     * hidden; the pick returns under request code 2.
     */
    public void pickRingtone() {
        try {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(editingAlarm.alertUri));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            startActivityForResult(intent, 2);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is the ringtone picker and request 3 is AlarmModeActivity; canceled results or
        // ones with no data leave the alarm unchanged.
        switch (requestCode) {
            case 2:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A missing picked uri is stored as the "silent" marker, which
                    // updateRingtoneText shows as muted.
                    editingAlarm.alertUri = uri == null ? "silent" : uri.toString();
                    Logger.info(editingAlarm.alertUri);
                    updateRingtoneText(true);
                }
                break;
            case 3:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // If the mode extra is absent, mode 1 is used.
                    editingAlarm.sleepMode = data.getIntExtra("extra_alarm_mode", 1);
                    updateModeText();
                }
                break;

        }
    }

    /**
     * Only modes 1 and 2 have labels; any other value keeps the text already shown.
     */
    private void updateModeText() {
        if (editingAlarm.sleepMode == 1) {
            modeContent.setText(R.string.mode_rude);
        } else if (editingAlarm.sleepMode == 2) {
            modeContent.setText(R.string.mode_gentle);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while there are unsaved changes, so the save-or-discard dialog replaces
        // leaving the screen.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (hasUnsavedChanges()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Has side effects: it copies the picker time into editingAlarm and, on a difference, opens
     * the confirmation dialog. A changed time alone therefore counts as a change, and the result
     * depends on Alarm.equals.
     */
    public boolean hasUnsavedChanges() {
        editingAlarm.hour = timePicker.getCurrentHour();
        editingAlarm.minute = timePicker.getCurrentMinute();
        if (!editingAlarm.equals(originalAlarm)) {
            confirmDiscard();
            return true;
        }
        return false;
    }

    /**
     * The save/don't-save outcome is handled by AlarmOptionSaveConfirmListener.
     */
    public void confirmDiscard() {
        DialogUtils.showTwoButtonHintRes(this, R.string.btn_save, R.string.btn_unsave,
                R.string.app_name, R.string.option_change_hint, new AlarmOptionSaveConfirmListener(this));
    }

    private void pickStudyTime() {
        // Splits the stored minutes for the dialog, e.g. 90 opens at 1 hour 30 minutes; the result
        // comes back through AlarmOptionTimeListener.
        DialogUtils.showTimePickDialog(this, editingAlarm.studyTime / 60, editingAlarm.studyTime % 60,
                new AlarmOptionTimeListener(this));
    }

    /**
     * Maps each view id to a theme attribute for backgrounds, row backgrounds, text colours and
     * divider lines. The result goes into the inherited themeApplier field, so the views must
     * already be inflated.
     */
    private void applyThemeAttrs() {
        themeApplier = new ThemeBuilder(this)
                .addBackground(R.id.root, R.attr.page_background_color)
                .addBackground(R.id.title, R.attr.title_background_color)
                .addBackground(R.id.item1, R.attr.item_background_drawable)
                .addBackground(R.id.alarm_option_mystyle_item, R.attr.item_background_drawable)
                .addBackground(R.id.item3, R.attr.item_background_drawable)
                .addBackground(R.id.alarm_option_study, R.attr.item_background_drawable)
                .addItemBackground(R.id.alarm_option_mode_item, R.attr.item_background_color)
                .addItemBackground(R.id.alarm_option_weekday_item, R.attr.item_background_color)
                .addItemBackground(R.id.alarm_option_delay_item, R.attr.item_background_color)
                .addItemBackground(R.id.alarm_option_mystyle_linear, R.attr.item_background_color)
                .addItemBackground(R.id.alarm_option_custom_linear, R.attr.item_background_color)
                .addItemBackground(R.id.alarm_option_ringtone_switch_item, R.attr.item_background_color)
                .addItemBackground(R.id.alarm_option_ringtone_item, R.attr.item_background_color)
                .addItemBackground(R.id.alarm_option_study_switch_linear, R.attr.item_background_color)
                .addItemBackground(R.id.alarm_option_study_time_linear, R.attr.item_background_color)
                .addTextColor(R.id.alarm_option_mode_title, R.attr.item_text_color)
                .addTextColor(R.id.tv1, R.attr.item_text_color)
                .addTextColor(R.id.alarm_option_delay_title, R.attr.item_text_color)
                .addTextColor(R.id.tv3, R.attr.item_text_color)
                .addTextColor(R.id.tv4, R.attr.item_text_color)
                .addTextColor(R.id.tv5, R.attr.item_text_color)
                .addTextColor(R.id.tv6, R.attr.item_text_color)
                .addTextColor(R.id.tv7, R.attr.item_text_color)
                .addTextColor(R.id.tv8, R.attr.item_text_color)
                .addBackground(R.id.alarm_option_mode_divide, R.attr.dividing_line_color)
                .addBackground(R.id.alarm_option_delay_divide, R.attr.dividing_line_color)
                .addBackground(R.id.alarm_option_ringtone_divide, R.attr.dividing_line_color)
                .build();
    }
}
