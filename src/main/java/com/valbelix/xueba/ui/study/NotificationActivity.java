/*
 * Lets the user set notification sound, vibration and ringtone. The two switches start from the
 * preferences "boolean_notification_audio" and "boolean_notification_vibrate", which default to
 * true. The ringtone row opens the system picker, and onActivityResult stores the chosen URI under
 * "notification_uri". updateRingtoneText reads that URI back to show its title.
 */
package com.valbelix.xueba.ui.study;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.view.SwitchButton;

public class NotificationActivity extends BaseBrightnessActivity{
	protected SwitchButton audioSwitch;
	protected SwitchButton vibrateSwitch;
	protected TextView ringtoneView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that the inflated views use it.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_notification);
		
		audioSwitch = (SwitchButton) findViewById(R.id.switch_button_audio);
		vibrateSwitch = (SwitchButton) findViewById(R.id.switch_button_vibrate);
		ringtoneView = (TextView) findViewById(R.id.alarm_option_ringtone_content);
		
		audioSwitch.setChecked(PreferenceHelper.getInstance(this).getBoolean("boolean_notification_audio", true));
		vibrateSwitch.setChecked(PreferenceHelper.getInstance(this).getBoolean("boolean_notification_vibrate", true));
		
		audioSwitch.setOnCheckedChangeListener(new NotifAudioSwitchListener(this));
		vibrateSwitch.setOnCheckedChangeListener(new NotifVibrateSwitchListener(this));
		
		updateRingtoneText();
		
		// 加载主题
		loadTheme();
	}
	
	public void updateRingtoneText(){
		// With no stored value, the system default notification sound is shown.
		String uriString = PreferenceHelper.getInstance(this).getString("notification_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
		// Empty, "silent" or unresolvable URIs all show the silent label; an exception leaves the
		// text as it was.
		if (TextUtils.isEmpty(uriString)) {
			ringtoneView.setText("静音");
			return;
		}
		if (uriString.equals("silent")) {
			ringtoneView.setText("静音");
			return;
		}
		try {
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uriString));
			if (ringtone != null) {
				logger.debug("ringtone is " + ringtone.getTitle(this));
				ringtoneView.setText(ringtone.getTitle(this));
			} else {
				ringtoneView.setText("静音");
			}
		} catch (Exception e) {
		}
	}
	
	public void onClick(View view) {
		// Only the ringtone item is handled, and request code 1 must match the case in
		// onActivityResult.
		switch (view.getId()) {
		case R.id.alarm_option_ringtone_item:
			try {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// The picker lists all ringtone types, includes a default entry, and preselects
				// the stored URI.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 
								RingtoneManager.TYPE_ALL);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						Uri.parse(PreferenceHelper.getInstance(this).getString(
								"notification_uri",
								RingtoneManager
								.getDefaultUri(
										RingtoneManager
										.TYPE_NOTIFICATION)
								.toString())));
				startActivityForResult(intent, 1);
			} catch (Exception e) {
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// A cancelled pick or missing data leaves the stored preference unchanged.
			if (data == null || resultCode != RESULT_OK) {
				break;
			}
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			String uriString;
			// The picker returns a null URI when silence is chosen, and this is stored as
			// "silent".
			if (uri == null) {
				uriString = "silent";
			} else {
				uriString = uri.toString();
			}
			if (TextUtils.isEmpty(uriString)) {
				break;
			}
			PreferenceHelper.getInstance(this)
					.putString("notification_uri", uriString);
			updateRingtoneText();
			break;
		}

	}
	
	/**
	 * 加载主题
	 */
	private void loadTheme(){
		// The result is kept in the inherited themeApplier field.
		themeApplier = new ThemeBuilder(this).build();
	}
}
