/*
 * Lets the user choose a study mode, stored through StudyMode as 1, 2 or 3, and marks the current
 * choice with an icon. Each click stores the mode, logs an Umeng study_mode event, refreshes the
 * marker and closes the screen.
 */
package com.valbelix.xueba.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.StudyMode;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class StudyModeActivity extends BaseActivity {
		
	ImageView firstModeIcon;
	ImageView gentleModeIcon;
	ImageView thirdModeIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_study_mode);
		
		gentleModeIcon = (ImageView) findViewById(R.id.btn_gentle_mode_icon);
		firstModeIcon = (ImageView) findViewById(R.id.btn_first_mode_icon);
		thirdModeIcon = (ImageView) findViewById(R.id.btn_third_mode_icon);
		
		updateModeIcons();
		
	}
	
	public void onClick(View v) {
		HashMap<String, String> args = new HashMap<String, String>();
		switch (v.getId()) {
		// Each button stores its mode and an analytics label. An unknown id stores nothing, but
		// the event is still logged with an empty map.
		case R.id.btn_mode_gentle:
			StudyMode.setStudyMode(this, 2);
			args.put("mode", "温和");
			break;
		case R.id.btn_mode_first:
			StudyMode.setStudyMode(this, 1);
			args.put("mode", "剽悍");
			break;
		case R.id.btn_mode_third:
			StudyMode.setStudyMode(this, 3);
			args.put("mode", "坚持");
			break;
		default:
			break;
		}
		
		MobclickAgent.onEvent(this, "study_mode", args);
		
		updateModeIcons();
		
		finish();
	}
	
	/**
	 * Shows exactly one marker: 1 and 2 have their own icons, and any other stored value,
	 * including 3, shows the third icon.
	 */
	private void updateModeIcons() {
		int mode = StudyMode.getStudyMode(this);
		
		if(mode == 1) {
			gentleModeIcon.setVisibility(View.INVISIBLE);
			thirdModeIcon.setVisibility(View.INVISIBLE);
			firstModeIcon.setVisibility(View.VISIBLE);
		} else if(mode == 2) {
			gentleModeIcon.setVisibility(View.VISIBLE);
			thirdModeIcon.setVisibility(View.INVISIBLE);
			firstModeIcon.setVisibility(View.INVISIBLE);
		} else {
			gentleModeIcon.setVisibility(View.INVISIBLE);
			thirdModeIcon.setVisibility(View.VISIBLE);
			firstModeIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	

}
