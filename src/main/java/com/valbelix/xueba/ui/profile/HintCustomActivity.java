/*
 * Shows whether each of four custom hints (sleep, getup, study and notification) has been set.
 * Tapping a row opens HintListActivity with that hint's kind and a request code. When the list
 * returns, only that row's yes or no label is read again from HintUtils. All four labels are
 * filled in onCreate.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.HintUtils;

public class HintCustomActivity extends BaseBrightnessActivity{

	private TextView sleepText;
	private TextView getupText;
	private TextView studyText;
	private TextView notifText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_hint_custom);
		
		sleepText = (TextView) findViewById(R.id.item_custom_sleep_text);
		getupText = (TextView) findViewById(R.id.item_custom_getup_text);
		studyText = (TextView) findViewById(R.id.item_custom_study_text);
		notifText = (TextView) findViewById(R.id.item_custom_notif_text);
		
		updateAll();
		applyTheme();
	}
	
	// request codes: 1 sleep, 2 getup, 3 study, 4 notification
	public void onClick(View v){
		Intent intent = new Intent(this, HintListActivity.class);
		intent.putExtra("extra_from", "个性化");
		switch(v.getId()){
		case R.id.item_custom_sleep:
			// The "extra_custom_hint" values are 0, 1, 2 and 5, while the request codes are 1 to
			// 4. For example, the notification row sends 5 with request code 4.
			intent.putExtra("extra_custom_hint", 0);
			startActivityForResult(intent, 1);
			break;
		case R.id.item_custom_getup:
			intent.putExtra("extra_custom_hint", 1);
			startActivityForResult(intent, 2);
			break;
		case R.id.item_custom_study:
			intent.putExtra("extra_custom_hint", 2);
			startActivityForResult(intent, 3);
			break;
		case R.id.item_custom_notif:
			intent.putExtra("extra_custom_hint", 5);
			startActivityForResult(intent, 4);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so a cancelled list still re-reads its row's state.
		switch(requestCode){
		case 1:
			updateSleepText();
			break;
		case 2:
			updateGetupText();
			break;
		case 3:
			updateStudyText();
			break;
		case 4:
			updateNotifText();
			break;
		}
	}
	
	/**
	 * Shows the "set" text when HintUtils returns a sleep hint and the "not set" text when it
	 * returns null. The three methods below follow the same pattern for their own hints.
	 */
	public void updateSleepText(){
		if(HintUtils.getCustomSleepHint(this) != null){
			sleepText.setText(R.string.text_custom_set_yes);
		}else{
			sleepText.setText(R.string.text_custom_set_no);
		}
	}
	
	public void updateGetupText(){
		if(HintUtils.getCustomGetupHint(this) != null){
			getupText.setText(R.string.text_custom_set_yes);
		}else{
			getupText.setText(R.string.text_custom_set_no);
		}
	}
	
	public void updateStudyText(){
		if(HintUtils.getCustomStudyHint(this) != null){
			studyText.setText(R.string.text_custom_set_yes);
		}else{
			studyText.setText(R.string.text_custom_set_no);
		}
	}
	
	public void updateNotifText(){
		if(HintUtils.getCustomNotifHint(this) != null){
			notifText.setText(R.string.text_custom_set_yes);
		}else{
			notifText.setText(R.string.text_custom_set_no);
		}
	}
	
	/**
	 * Used once in onCreate; afterwards rows are refreshed one at a time from onActivityResult.
	 */
	public void updateAll(){
		updateSleepText();
		updateGetupText();
		updateStudyText();
		updateNotifText();
	}
	
	private void applyTheme(){
		// Gives each row its list background and text color, and each divider the dividing-line
		// color, and stores the result in the inherited themeApplier.
		themeApplier = new ThemeBuilder(this)
			.backgroundColor(R.id.root, R.attr.page_background_color)
			.backgroundColor(R.id.title, R.attr.title_background_color)
			.backgroundDrawable(R.id.item_custom_getup, R.attr.item_list_bg_color)
			.textColor(R.id.tv_item_custom_getup, R.attr.item_home_menu_text_color)
			.backgroundColor(R.id.divide1, R.attr.dividing_line_color)
			.backgroundDrawable(R.id.item_custom_sleep, R.attr.item_list_bg_color)
			.textColor(R.id.tv_item_custom_sleep, R.attr.item_home_menu_text_color)
			.backgroundColor(R.id.divide2, R.attr.dividing_line_color)
			.backgroundDrawable(R.id.item_custom_study, R.attr.item_list_bg_color)
			.textColor(R.id.tv_item_custom_study, R.attr.item_home_menu_text_color)
			.backgroundColor(R.id.divide3, R.attr.dividing_line_color)
			.backgroundDrawable(R.id.item_custom_notif, R.attr.item_list_bg_color)
			.textColor(R.id.tv_item_custom_notif, R.attr.item_text_color)
			.build();
	}
	
}
