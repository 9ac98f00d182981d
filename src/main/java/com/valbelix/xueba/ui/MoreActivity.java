/*
 * Shows the signed-in user's profile summary and study statistics, and links to the settings and
 * profile screens. onCreate binds the views and fills the statistics once from stored preferences
 * and AppUtils.countNextDayStudy, so they do not change while the activity stays alive. onResume
 * reloads the avatar, nickname and username from AccountManager each time the screen comes back to
 * the foreground. Clicks on the settings button and the profile row go through onClick.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.CommonBaseActivity;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.XuebaApplication;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.ui.profile.ProfileActivity;
import com.valbelix.xueba.ui.profile.SettingActivity;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.TimeUtil;

public class MoreActivity extends CommonBaseActivity implements View.OnClickListener {
	protected TextView nicknameView, signatureView;
	protected ImageView avatarView;
	protected TextView dayCountView, studyTimeView, lastStudyView, totalTimeView;
	
	protected XuebaApplication app;

	@Override
	public void onClick(View v) {
		// Only the two views registered in onCreate reach here; any other id falls through with no
		// action.
		switch (v.getId()) {
		case R.id.btn_setting:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.layout_profile:
			startActivity(new Intent(this, ProfileActivity.class));
			break;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        
        app = (XuebaApplication) getApplication();
        
        nicknameView = (TextView) findViewById(R.id.more_nickname);
        signatureView = (TextView) findViewById(R.id.text_signature);
        avatarView = (ImageView) findViewById(R.id.more_avatar);
        dayCountView = (TextView) findViewById(R.id.text_day_count);
        studyTimeView = (TextView) findViewById(R.id.text_study_time);
        lastStudyView = (TextView) findViewById(R.id.text_last_study);
        totalTimeView = (TextView) findViewById(R.id.text_today_total);
        
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.layout_profile).setOnClickListener(this);
        
        // Defaults to 1 when the key has never been written, so a fresh install shows one day.
        final int day_count = PreferenceHelper.getInstance(this).getInt("day_count", 1);
        dayCountView.setText(day_count + "天");
        
        // A result of 0 is treated as no data and shows the no-record text instead of a zero
        // duration.
        int studyTime = AppUtils.countNextDayStudy(this);
        if (studyTime == 0) {
	    	studyTimeView.setText("没有记录");
	    } else {
	    	studyTimeView.setText(TimeUtil.formatSecondsDuration(studyTime));
	    }
        
    	// Unlike its two neighbours, this value has no zero check, so a missing average is
    	// formatted as a zero duration.
    	lastStudyView.setText(TimeUtil
    			.formatSecondsDuration(PreferenceHelper.getInstance(this).getInt("cache_study_average", 0)));
    	
    	int totalTime = PreferenceHelper.getInstance(this).getInt("user_total_time", 0);
    	if (totalTime == 0) {
    		totalTimeView.setText("没有记录");
    	} else {
    		totalTimeView.setText(TimeUtil.formatSecondsDuration(totalTime));
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The user is dereferenced directly, so this screen expects AccountManager to hold a
    	// signed-in user.
    	User user = AccountManager.getInstance(this).getUser();
    	app.imageLoader.displayImage(user.avatar, avatarView);
        nicknameView.setText(user.nickname);
        // When username is null, the signature view keeps its previous or layout-default text.
        if (user.username != null) {
        	signatureView.setText(user.username);
       } 
    }
    
}
