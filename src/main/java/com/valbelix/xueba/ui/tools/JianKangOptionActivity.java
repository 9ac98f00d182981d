/*
 * Shows and edits the alarms of one alarm type, passed in the launching intent under
 * "extra_alarm_type", along with the ringtone for that type. onCreate sets the title and intro
 * text for the type. refreshRingtone then shows the stored ringtone, and loadAlarms builds one row
 * per alarm from the store, each wired to switch and time-pick listeners by bindAlarmItem. Tapping
 * the ringtone row opens the system ringtone picker with request code 1. onActivityResult saves
 * the picked URI under a per-type preference key and refreshes the label; only types 4, 5 and 6
 * have such a key.
 */
package com.valbelix.xueba.ui.tools;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.common.lib.numberpicker.TimePicker;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class JianKangOptionActivity extends BaseBrightnessActivity implements View.OnClickListener {
    /**
     * Read once in onCreate, and -1 when the extra is missing; every switch in this class branches
     * on it, and values outside 4 to 7 fall through all of them.
     */
    protected int alarmType;

    protected TitleView titleView;
    protected LinearLayout container;
    protected TextView ringtoneText;
    protected TextView introText;

    /**
     * Row views inflated so far, in row order; loadAlarms reuses entry i for the i-th alarm
     * instead of inflating again, so this list only grows.
     */
    protected List itemViews = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jiankang_option);

        alarmType = getIntent().getIntExtra("extra_alarm_type", -1);

        titleView = (TitleView) findViewById(R.id.title);
        findViewById(R.id.item_jiankang_ringtone).setOnClickListener(this);

        container = (LinearLayout) findViewById(R.id.root);
        ringtoneText = (TextView) findViewById(R.id.item_jiankang_ringtone_text);

        introText = (TextView) findViewById(R.id.item_jiankang_intro);
        introText.setOnClickListener(this);

        // Type 7 sets a title but leaves the intro text as laid out; any other unhandled value
        // leaves both.
        switch (alarmType) {
            case 4:
                titleView.setTitle(R.string.item_jiankang_eye);
                introText.setText(R.string.item_jiankang_eye_intro);
                break;
            case 5:
                titleView.setTitle(R.string.item_jiankang_jingzhui);
                introText.setText(R.string.item_jiankang_jingzhui_intro);
                break;
            case 6:
                titleView.setTitle(R.string.item_jiankang_heshui);
                introText.setText(R.string.item_jiankang_heshui_intro);
                break;
            case 7:
                titleView.setTitle(R.string.item_jiankang_duanlian);
                break;
            default:
                break;
        }

        refreshRingtone();
        loadAlarms();
    }

    /**
     * Rebuilds the rows from the store on every call: all views are detached, then cached rows are
     * re-added in order. With 3 cached rows and 5 alarms, rows 0-2 are reused and rows 3-4 are
     * inflated and cached; cached rows beyond the alarm count stay in itemViews but are not
     * re-added.
     */
    protected void loadAlarms() {
        List alarms = DaoProvider.getCircleStore(this).queryAlarms(alarmType);
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < alarms.size(); i++) {
            View view;
            if (i < itemViews.size()) {
                view = (View) itemViews.get(i);
            } else {
                // Inflated with a null parent, so the LayoutParams built below supply the width
                // and top margin when the row is added.
                view = inflater.inflate(R.layout.item_jiankang, null);
                AlarmItemHolder holder = new AlarmItemHolder();
                holder.indexText = (TextView) view.findViewById(R.id.item_jiankang_alarm_text);
                holder.timeText = (TextView) view.findViewById(R.id.item_jiankang_alarm_ringtone);
                holder.enableSwitch = (SwitchButton) view.findViewById(R.id.switch_button);
                holder.pickTimeView = view.findViewById(R.id.item_jiankang_alarm_picktime);
                // The holder is kept in the view's tag so reused rows skip the findViewById
                // lookups.
                view.setTag(holder);
                itemViews.add(view);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
            container.addView(view, layoutParams);
            // Binding runs on reused rows too, replacing the alarm data and listeners left from a
            // previous load.
            bindAlarmItem(i, (Alarm) alarms.get(i), (AlarmItemHolder) view.getTag());
        }
    }

    /**
     * Writes one alarm into a row: a one-based counter label (index 0 shows 1), the enabled state,
     * the time as zero-padded HH:MM (hour 9, minute 5 gives 09:05), and new listeners holding this
     * activity and the alarm. Types other than 4, 5 and 6 leave the counter label untouched.
     */
    public void bindAlarmItem(int index, Alarm alarm, AlarmItemHolder holder) {
        switch (alarmType) {
            case 4:
                holder.indexText.setText(String.format("第%d次", index + 1));
                break;
            case 5:
                holder.indexText.setText(String.format("第%d次", index + 1));
                break;
            case 6:
                holder.indexText.setText(String.format("第%d杯", index + 1));
                break;
            default:
                break;
        }

        // The listener is cleared before setChecked so that restoring the saved state cannot reach
        // a listener from the row's earlier binding; the new one is attached only afterwards.
        holder.enableSwitch.setOnCheckedChangeListener(null);
        holder.enableSwitch.setChecked(alarm.enabled);
        holder.enableSwitch.setOnCheckedChangeListener(new AlarmSwitchListener(this, alarm));
        holder.timeText.setText(String.format("%02d:%02d", alarm.hour, alarm.minute));
        holder.pickTimeView.setOnClickListener(new AlarmTimeClickListener(this, alarm));
    }

    /**
     * A missing preference falls back to the system default alarm URI. An empty value, the stored
     * value "silent", a type with no key (uri stays null) or a URI that RingtoneManager cannot
     * resolve all show the fixed silent label; otherwise the ringtone's own title is shown.
     */
    public void refreshRingtone() {
        String uri = null;
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        switch (alarmType) {
            case 4:
                uri = PreferenceHelper.getInstance(this).getString("jiankang_string_eye", defaultUri.toString());
                break;
            case 5:
                uri = PreferenceHelper.getInstance(this).getString("jiankang_string_jingzhui", defaultUri.toString());
                break;
            case 6:
                uri = PreferenceHelper.getInstance(this).getString("jiankang_string_heshui", defaultUri.toString());
                break;
            default:
                break;
        }

        if (TextUtils.isEmpty(uri)) {
            ringtoneText.setText("静音");
        } else if (uri.equals("silent")) {
            ringtoneText.setText("静音");
        } else {
            Ringtone ringTone = RingtoneManager.getRingtone(this, Uri.parse(uri));
            if (ringTone != null) {
                ringtoneText.setText(ringTone.getTitle(this));
            } else {
                ringtoneText.setText("静音");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_jiankang_ringtone:
                // Reads the same per-type key as refreshRingtone so the picker opens with the
                // current choice selected; a null or empty value leaves out the existing-URI
                // extra.
                String uri = null;
                Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                switch (alarmType) {
                    case 4:
                        uri = PreferenceHelper.getInstance(this).getString("jiankang_string_eye", defaultUri.toString());
                        break;
                    case 5:
                        uri = PreferenceHelper.getInstance(this).getString("jiankang_string_jingzhui", defaultUri.toString());
                        break;
                    case 6:
                        uri = PreferenceHelper.getInstance(this).getString("jiankang_string_heshui", defaultUri.toString());
                        break;
                    default:
                        break;
                }
                try {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                    if (!TextUtils.isEmpty(uri)) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));
                    }
                    // The picker hides its silent entry but offers the default entry.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    // Request code 1 is the only one onActivityResult handles.
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Only a confirmed result with data is handled; cancelling leaves the stored value
                // as it was.
                if (data != null && resultCode == RESULT_OK) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    String ringtone;
                    // A null picked URI is saved as "silent", which refreshRingtone maps to the
                    // silent label, so ringtone is never empty at the check below.
                    if (uri == null) {
                        ringtone = "silent";
                    } else {
                        ringtone = uri.toString();
                    }
                    if (!TextUtils.isEmpty(ringtone)) {
                        switch (alarmType) {
                            case 4:
                                PreferenceHelper.getInstance(this).putString("jiankang_string_eye", ringtone);
                                break;
                            case 5:
                                PreferenceHelper.getInstance(this).putString("jiankang_string_jingzhui", ringtone);
                                break;
                            case 6:
                                PreferenceHelper.getInstance(this).putString("jiankang_string_heshui", ringtone);
                                break;
                            default:
                                break;
                        }
                        refreshRingtone();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a 24-hour picker preset to the alarm's hour and minute, in a dialog whose OK and
     * cancel buttons get listeners that hold the picker, alarm and dialog. The window background
     * is made transparent and its width set to seven eighths of the screen, e.g. 1080 px gives 945
     * px.
     */
    final void showTimePicker(Alarm alarm) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_time_pick, null);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        Button okButton = (Button) view.findViewById(R.id.btn_time_pick);
        Button cancelButton = (Button) view.findViewById(R.id.btn_time_pick_cancel);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        titleText.setText(R.string.dialog_title_exam_time);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(view);

        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(alarm.hour);
        timePicker.setCurrentMinute(alarm.minute);

        okButton.setOnClickListener(new TimePickConfirmListener(this, timePicker, alarm, dialog));

        cancelButton.setOnClickListener(new TimePickCancelListener(this, dialog));

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ToastHelper.getScreenWidth(this) * 7 / 8;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * View lookups for one row, stored as the row's tag by loadAlarms and read back by
     * bindAlarmItem.
     */
    class AlarmItemHolder {
        TextView indexText;
        TextView timeText;
        SwitchButton enableSwitch;
        View pickTimeView;
    }
}
