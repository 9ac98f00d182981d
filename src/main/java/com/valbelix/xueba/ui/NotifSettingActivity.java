/*
 * Lets the user view and change the daily reminder time and switch the daily reminder on or off,
 * with both kept in preferences. onCreate shows the saved time as HH:mm, defaulting to 09:00, and
 * hands switch changes to SwitchChangeListener. pickTime builds a dialog with hour and minute
 * pickers preset to the saved time. It gives the pickers and their text fields to
 * PickTimeConfirmListener and keeps the dialog in the pickerDialog field.
 */
package com.valbelix.xueba.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valbelix.common.lib.numberpicker.NumberPicker;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.view.SwitchButton;

import java.text.DecimalFormat;

public class NotifSettingActivity extends BaseActivity {
	TextView timeView;
	SwitchButton dailySwitch;
	Dialog pickerDialog;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_notifsetting);
		
		// Defaults of 9 and 0 apply when no time has been saved; pickTime repeats the same
		// defaults so the label and pickers agree.
		int hour = PreferenceHelper.getInstance(this).getInt("notif_time_hour", 9);
		int minute = PreferenceHelper.getInstance(this).getInt("notif_time_minute", 0);
        timeView = (TextView) findViewById(R.id.text_time);
        // The 00 pattern pads each part to two digits, so hour 9 and minute 5 display as 09:05.
        timeView.setText(new StringBuilder(String.valueOf(new DecimalFormat("00").format(hour))).append(":").append(
        		new DecimalFormat("00").format(minute)));
        
        dailySwitch = (SwitchButton) findViewById(R.id.switch_daily);
        
        // The reminder is on by default. The saved state is applied before the listener is
        // attached, so restoring it does not trigger SwitchChangeListener.
        dailySwitch.setChecked(PreferenceHelper.getInstance(this).getBoolean("daily_notif_switch", true));
        dailySwitch.setOnCheckedChangeListener(new SwitchChangeListener(this));
    }
	
	public void pickTime(View v) {
		int hour = PreferenceHelper.getInstance(this).getInt("notif_time_hour", 9);
		int minute = PreferenceHelper.getInstance(this).getInt("notif_time_minute", 0);
		
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_edittext, null);
		TextView tv = (TextView) view.findViewById(R.id.ui_et_title);
		tv.setText(R.string.pick_time_hint);
		
		NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.picker_hour);
		NumberPicker minutePicker = (NumberPicker) view.findViewById(R.id.picker_minute);
		EditText hourEdit = (EditText) hourPicker.findViewById(R.id.np__numberpicker_input);
		EditText minuteEdit = (EditText) minutePicker.findViewById(R.id.np__numberpicker_input);
		Button btnOk = (Button) view.findViewById(R.id.ui_dialog_btn_submit);
		Button btnCancel = (Button) view.findViewById(R.id.ui_dialog_btn_cancel);
		
		// Selectable hours run from 6 to 21. The saved hour is passed to setValue as is, so hours
		// stored outside this range depend on how NumberPicker handles them.
		hourPicker.setMinValue(6);
		hourPicker.setMaxValue(21);
		hourPicker.refresh();
		hourPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
		hourPicker.setValue(hour);
		// IME_ACTION_NEXT makes the soft keyboard offer Next instead of Done while a field is
		// being typed in.
		hourEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.refresh();
		minutePicker.setFormatter(NumberPicker.getTwoDigitFormatter());
		minutePicker.setValue(minute);
		minuteEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		
		// The confirm listener gets both the text fields and the pickers; reading and saving the
		// chosen time is left to it.
		btnOk.setOnClickListener(new PickTimeConfirmListener(this, hourEdit, minuteEdit, 
				hourPicker, minutePicker));
		btnCancel.setOnClickListener(new PickTimeCancelListener(this));
		
		pickerDialog = new Dialog(this, R.style.dialog_style);
		pickerDialog.setContentView(view);
		
		Window window = pickerDialog.getWindow();
		// Colour 0 is fully transparent, which removes the window's default background. The width
		// is set to seven eighths of the screen, e.g. 630 px on a 720 px wide screen.
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ToastHelper.getScreenWidth(this) * 7 / 8;
		window.setAttributes(lp);
		pickerDialog.show();
	}

}
