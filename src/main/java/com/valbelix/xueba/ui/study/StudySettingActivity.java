/*
 * Shows the study-settings menu. onCreate applies the theme and shows a dot on the help entry and
 * one on the tomato entry until each page has been opened, tracked by two preference flags.
 * onResume refreshes the mode label every time the screen returns. The other buttons only start
 * screens; mode and whitelist share FragmentContentActivity and are told apart by extra_type.
 */
package com.valbelix.xueba.ui.study;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.StudyMode;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.FragmentContentActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.profile.HintBackgroundActivity;
import com.valbelix.xueba.ui.profile.HintListActivity;

/**
 * 学习设置
 */
public class StudySettingActivity extends BaseBrightnessActivity {
	protected TextView modeText;
	protected ImageView notifDot, circleDot;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout inflates with it.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_study_setting);
		
		modeText = (TextView) findViewById(R.id.txt_study_mode);
		notifDot = (ImageView) findViewById(R.id.msg_dot_notif);
		circleDot = (ImageView) findViewById(R.id.msg_dot_circle);

		// The dot shows while the flag is false; gotoHelp sets the flag and hides the dot.
		if(!PreferenceHelper.getInstance(this).getBoolean("whether_dialog_dismiss", false)) {
			notifDot.setVisibility(View.VISIBLE);
		}
		
		if(!PreferenceHelper.getInstance(this).getBoolean("whether_show_tomato_dialog", false)) {
			circleDot.setVisibility(View.VISIBLE);
		}
		
		setupTheme();
	}
	
	public void gotoStudyMode(View view) {
		Intent intent = new Intent(this, FragmentContentActivity.class);
		// extra_type 1 opens the mode page and 2 opens the whitelist page (gotoWhitelist).
		intent.putExtra("extra_type", 1);
		startActivity(intent);
	}
	
	public void gotoWhitelist(View view) {
		Intent intent = new Intent(this, FragmentContentActivity.class);
		intent.putExtra("extra_type", 2);
		startActivity(intent);
	}
	
	public void gotoNotification(View view) {
		startActivity(new Intent(this, NotificationActivity.class));
	}
	
	public void gotoMystyle(View view) {
		Intent intent = new Intent(this, HintBackgroundActivity.class);
		intent.putExtra("extra_from", "学习设置");
		startActivity(intent);
	}
	
	public void gotoCustomHint(View view) {
		Intent intent = new Intent(this, HintListActivity.class);
		intent.putExtra("extra_custom_hint", 2);
        intent.putExtra("extra_from", "学习设置");
        startActivity(intent);
	}
	
	
	public void gotoHelp(View view) {
		WebViewActivity.startWithoutOptions(this, "file:///android_asset/html/help/shuoming.html");
		
		// The flag is stored, so the dot stays hidden on later visits too.
		PreferenceHelper.getInstance(this).putBoolean("whether_dialog_dismiss", true);
		notifDot.setVisibility(View.GONE);
	}

	public void fanqie(View view) {
		WebViewActivity.startWithoutOptions(this, "file:///android_asset/html/fanqie/fanqie.html");
		
		// Same pattern as gotoHelp, for the tomato page and its dot.
		PreferenceHelper.getInstance(this).putBoolean("whether_show_tomato_dialog", true);
		circleDot.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 更新学习模式
		switch(StudyMode.getStudyMode(this)) {
		case 1:
			modeText.setText(R.string.mode_rude);
			break;
		case 2:
			modeText.setText(R.string.mode_gentle);
			break;
		case 3:
			modeText.setText(R.string.mode_stick);
			break;
		default:
			modeText.setText(R.string.mode_unknown);
			break;
		}
	}
	
	private void setupTheme() {
		// Fills the base class's themeApplier from this activity.
		themeApplier = new ThemeBuilder(this).build();
	}
}
