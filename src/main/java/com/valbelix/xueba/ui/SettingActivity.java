/*
 * Hosts the settings actions: manual update check, feedback, about, help, study mode and logout.
 * Each public method that takes a View handles one click. The View-taking logout only asks for
 * confirmation and passes this activity to LogoutConfirmListener. The no-argument logout does the
 * actual sign-out.
 */
package com.valbelix.xueba.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.SessionConfig;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

public class SettingActivity extends BaseActivity {

	public void checkUpdate(View v) {
        // Allows checking over any network, not only Wi-Fi, and turns off the automatic popup, so
        // UpdateListener decides what to show for the result.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UpdateListener(this));
        UmengUpdateAgent.update(this);
    }
	
	public void feedback(View v) {
		new FeedbackAgent(this).startFeedbackActivity();
	}
	
	public void gotoAbout(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}
	
	public void gotoHelp(View v) {
		startActivity(new Intent(this, HelpActivity.class));
	}
	
	public void logout() {
	    // Removes the stored statistics and credentials first, then clears the in-memory session,
	    // with -1 marking an unset expiry. From here on, any code that reads
	    // SessionConfig.sharePlatform must handle null, as ProfileActivity.onDestroy does.
	    PreferenceHelper.getInstance(this).remove("day_count");
        PreferenceHelper.getInstance(this).remove("last_check_time");
        PreferenceHelper.getInstance(this).remove("user_total_time");
        PreferenceHelper.getInstance(this).remove("oauth");
        PreferenceHelper.getInstance(this).remove("user");
        PreferenceHelper.getInstance(this).remove("ticket");
        PreferenceHelper.getInstance(this).remove("expires_in");
        
        SessionConfig.user = null;
        SessionConfig.sharePlatform = null;
        SessionConfig.oauth = null;
        SessionConfig.expiresIn = -1L;
        
        // The logout broadcast goes out before LoginActivity is started, and this activity itself
        // is not finished here.
        sendBroadcast(new Intent("com.valbelix.xueba.receiver.LOGOUT"));
        
        startActivity(new Intent(this, LoginActivity.class));
	}
	
	public void logout(View v) {
	    new AlertDialog.Builder(this)
              .setTitle(R.string.prompt)
              .setMessage("退出登录不会删除数据，下次登录依然可以使用")
              .setPositiveButton("退出登录", new LogoutConfirmListener(this))
              .setNegativeButton(getString(R.string.cancel), null).create().show();
	}
	
	public void studyMode(View v) {
		startActivity(new Intent(this, StudyModeActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
	}
}
