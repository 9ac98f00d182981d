/*
 * Shows four alarm-backed reminder rows, each with a text of its alarm times and an on/off switch,
 * for alarm types 6, 4, 5 and 7 read from DaoProvider's circle store. Toggling a switch enables or
 * disables every alarm of that type through AlarmScheduler, then redraws that row. Tapping a row
 * opens an editor for the type: JianKangOptionActivity for three types and AlarmsActivity for type
 * 7. onActivityResult redraws the row matching the request code. Each refresh detaches the switch
 * listener while setting the switch, so redrawing is not handled as a user toggle.
 */
package com.valbelix.xueba.ui.tools;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.view.SwitchButton;

import java.util.List;

public class JianKangActivity extends BaseBrightnessActivity implements SwitchButton.OnCheckedChangeListener {

    protected TextView heshuiText;
    protected TextView eyeText;
    protected TextView jingzhuiText;
    protected TextView duanlianText;

    protected SwitchButton heshuiSwitch;
    protected SwitchButton eyeSwitch;
    protected SwitchButton jingzhuiSwitch;
    protected SwitchButton duanlianSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jiankang);

        heshuiText = (TextView) findViewById(R.id.item_jiankang_heshui);
        eyeText = (TextView) findViewById(R.id.item_jiankang_eye);
        jingzhuiText = (TextView) findViewById(R.id.item_jiankang_jingzhui);
        duanlianText = (TextView) findViewById(R.id.item_jiankang_duanlian);

        heshuiSwitch = (SwitchButton) findViewById(R.id.item_jiankang_heshui_switch);
        eyeSwitch = (SwitchButton) findViewById(R.id.item_jiankang_eye_switch);
        jingzhuiSwitch = (SwitchButton) findViewById(R.id.item_jiankang_jingzhui_switch);
        duanlianSwitch = (SwitchButton) findViewById(R.id.item_jiankang_duanlian_switch);

        // Switches are filled before this activity becomes their listener.
        refreshAll();

        heshuiSwitch.setOnCheckedChangeListener(this);
        eyeSwitch.setOnCheckedChangeListener(this);
        jingzhuiSwitch.setOnCheckedChangeListener(this);
        duanlianSwitch.setOnCheckedChangeListener(this);
    }

    protected void refreshAll() {
        refreshHeshui();
        refreshEye();
        refreshJingzhui();
        refreshDuanlian();
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        // Switches are told apart by identity. Each branch pairs one switch with its alarm type
        // and its refresh method.
        if (view == heshuiSwitch) {
            // 喝水
            setAlarms(isChecked, 6);
            refreshHeshui();
        } else if (view == eyeSwitch) {
            // 眼睛
            setAlarms(isChecked, 4);
            refreshEye();
        } else if (view == jingzhuiSwitch) {
            // 颈椎
            setAlarms(isChecked, 5);
            refreshJingzhui();
        } else if (view == duanlianSwitch) {
            // 锻炼
            setAlarms(isChecked, 7);
            refreshDuanlian();
        }
    }

    /**
     * alarms is an alarm type, not a count. Each queried alarm's enabled flag is set and passed to
     * AlarmScheduler by alarmId, then refreshAlarms runs once after the loop. With no alarms of
     * the type, only refreshAlarms runs.
     */
    public void setAlarms(boolean isOpen, int alarms) {
        List list = DaoProvider.getCircleStore(this).queryAlarms(alarms);
        for (Object alarm : list) {
            Alarm alarmMom = (Alarm) alarm;
            alarmMom.enabled = isOpen;
            AlarmScheduler.setAlarmEnabledById(this, alarmMom.alarmId, alarmMom.enabled);
        }
        AlarmScheduler.refreshAlarms(this);
    }

    protected void refreshHeshui() {
        // The text and the switch state both depend on whether getAlarmsByType returns any alarm:
        // an empty join means not set and switch off.
        String alarmTimes = joinAlarms(DaoProvider.getCircleStore(this).getAlarmsByType(6));
        // The listener is removed around setChecked so that any callback it raises is not taken
        // for a user toggle that would call setAlarms again. It is restored at the end.
        heshuiSwitch.setOnCheckedChangeListener(null);
        if (TextUtils.isEmpty(alarmTimes)) {
            heshuiText.setText("未设置");
            heshuiSwitch.setChecked(false);
        } else {
            heshuiText.setText("每天 " + alarmTimes);
            heshuiSwitch.setChecked(true);
        }
        heshuiSwitch.setOnCheckedChangeListener(this);
    }

    protected void refreshEye() {
        String alarmTimes = joinAlarms(DaoProvider.getCircleStore(this).getAlarmsByType(
                4));
        eyeSwitch.setOnCheckedChangeListener(null);
        if (TextUtils.isEmpty(alarmTimes)) {
            eyeText.setText("未设置");
            eyeSwitch.setChecked(false);
        } else {
            eyeText.setText("每天 " + alarmTimes);
            eyeSwitch.setChecked(true);
        }
        eyeSwitch.setOnCheckedChangeListener(this);
    }

    protected void refreshJingzhui() {
        String alarmTimes = joinAlarms(DaoProvider.getCircleStore(this).getAlarmsByType(5));
        jingzhuiSwitch.setOnCheckedChangeListener(null);
        if (TextUtils.isEmpty(alarmTimes)) {
            jingzhuiText.setText("未设置");
            jingzhuiSwitch.setChecked(false);
        } else {
            jingzhuiText.setText("每天 " + alarmTimes);
            jingzhuiSwitch.setChecked(true);
        }
        jingzhuiSwitch.setOnCheckedChangeListener(this);
    }

    protected void refreshDuanlian() {
        // This row has no time text. Only the switch follows whether any type 7 alarm exists.
        List alarms = DaoProvider.getCircleStore(this).getAlarmsByType(7);
        duanlianSwitch.setOnCheckedChangeListener(null);
        if (alarms.size() > 0) {
            duanlianSwitch.setChecked(true);
        } else {
            duanlianSwitch.setChecked(false);
        }
        duanlianSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Joins each alarm's formatTime with ", " between items and nothing before the first. Three
     * alarms formatting as A, B and C give "A, B, C", and an empty list gives an empty string.
     */
    public String joinAlarms(List alarms) {
        StringBuilder alarmTimes = new StringBuilder();
        boolean isFirst = true;
        for (Object alarm : alarms) {
            if (isFirst) {
                isFirst = false;
            } else {
                alarmTimes.append(", ");
            }
            alarmTimes.append(((Alarm) alarm).formatTime());
        }
        return alarmTimes.toString();
    }

    public void gotoHeshui(View v) {
        Intent intent = new Intent(this, JianKangOptionActivity.class);
        intent.putExtra("extra_alarm_type", 6);
        startActivityForResult(intent, 1);
    }

    public void gotoEye(View v) {
        Intent intent = new Intent(this, JianKangOptionActivity.class);
        intent.putExtra("extra_alarm_type", 4);
        startActivityForResult(intent, 2);
    }

    public void gotoJingzhui(View v) {
        Intent intent = new Intent(this, JianKangOptionActivity.class);
        intent.putExtra("extra_alarm_type", 5);
        startActivityForResult(intent, 3);
    }

    public void gotoDuanlian(View v) {
        // Type 7 goes to AlarmsActivity rather than the option screen. Its request code 4
        // refreshes only the switch.
        Intent intent = new Intent(this, AlarmsActivity.class);
        intent.putExtra("extra_alarm_type", 7);
        startActivityForResult(intent, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No result code is checked, so the row is re-read from the store even after a cancel.
        switch (requestCode) {
            case 1:
                refreshHeshui();
                break;
            case 2:
                refreshEye();
                break;
            case 3:
                refreshJingzhui();
                break;
            case 4:
                refreshDuanlian();
                break;
            default:
                break;
        }
    }
}
