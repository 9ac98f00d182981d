/*
 * Shows the result screen after sleep detection ends and, for mode 1 alarms, shares a randomly
 * chosen message to the configured platform. onCreate reads the alarm from the intent and, for
 * mode 1, shows the share layout with that platform's icon and label; otherwise only the OK button
 * shows. shareFriend is guarded by the shared flag, so its work runs at most once per instance,
 * and it is reached from the share button, the back key, leaving the app and onDestroy. Its first
 * run ends by opening MainActivity; onBtnOk sets the flag itself so MainActivity is not opened
 * twice.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.ApiClient;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.SessionConfig;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.view.DigitalClock;

/**
 * 睡觉检测结束后的结果界面
 */
public class SleepFailedActivity extends BaseActivity {
    protected DigitalClock clock;
    protected TextView titleText;
    protected ImageView iconView;
    protected ImageView shareIcon;
    protected View shareLayout;
    protected TextView shareText;
    protected SleepFailedTimer ticker;

    protected Button okButton;

    private Alarm alarm;
    
    /**
     * Cleared in onCreate and set before sharing starts, so later calls from onDestroy, back or
     * onUserLeaveHint do nothing.
     */
    private boolean shared = false;
    
    public void onBtnOk(View view) {
        startActivity(new Intent(this, MainActivity.class));
        // Setting the flag here stops the shareFriend call in onDestroy from sharing or opening
        // MainActivity a second time.
        shared = true;
        finish();
    }

    public void onBtnShare(View view) {
        shareFriend();
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(2130903058);
        
        titleText = (TextView) findViewById(R.id.hidden_time_text);
        iconView = (ImageView) findViewById(R.id.action_mode_icon);
        
        shareIcon = (ImageView) findViewById(R.id.action_icon);
        shareText = (TextView) findViewById(R.id.action_text);
        
        shareLayout = findViewById(R.id.layout_share);
        okButton = (Button) findViewById(R.id.btn_ok);

        clock = (DigitalClock) findViewById(R.id.clock);
        clock.setTimeMillis(System.currentTimeMillis());

        ticker = new SleepFailedTimer(this);
        ticker.start();
    
        alarm = this.getIntent().getParcelableExtra("intent_alarm");
        // Only mode 1 offers sharing; a missing alarm or any other mode falls to the plain OK
        // layout.
        if (alarm != null && alarm.mode == 1) {
	        iconView.setImageResource(2130837639);
	        titleText.setText(2131099847);
	        
	        // The platform name picks the icon and label; an unmatched name keeps the layout's
	        // defaults, yet the share layout is still shown.
	        String platform = SessionConfig.SharePlatform.getName();
	        if ("SinaWeibo".equals(platform)) {
	        	shareIcon.setImageResource(2130837556);
	        	shareText.setText("微博");
	        } else if ("Renren".equals(platform)) {
	        	shareIcon.setImageResource(2130837555);
	        	shareText.setText("人人");
	        } else if ("QZone".equals(platform)) {
	        	shareIcon.setImageResource(2130837554);
	        	shareText.setText("QQ");
	        }
	        
	        shareLayout.setVisibility(View.VISIBLE);
	        okButton.setVisibility(View.INVISIBLE);
	        
        } else {
        	shareLayout.setVisibility(View.INVISIBLE);
        	okButton.setVisibility(View.VISIBLE);
        	iconView.setImageResource(2130837639);
        	titleText.setText(2131099848);
        }
        shared = false;
		ShareSDK.initSDK(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Covers exits that reach destroy without a button or back press; the shared flag makes it
        // a no-op when one of those already ran.
        shareFriend();

        if (ticker != null) {
	        ticker.stop();
	        ticker = null;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back shares if not yet done and finishes, and reports the key as handled so the default
    	// behaviour is skipped.
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		shareFriend();
    		finish();
    		return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    
    @Override
    protected void onUserLeaveHint() {
    	// Leaving through the home key also triggers the share and closes the screen.
    	super.onUserLeaveHint();
    	Logger logger = this.logger;
    	shareFriend();
    	finish();
    }
    
    public void shareFriend() {
    	if (!shared) {
    		shared = true;

	    	if (alarm != null && alarm.mode == 1) {
	    		
		    	ShareSDK.initSDK(this);
		    	
				// One message is picked from the share words, with the array length as the bound
				// for the random index.
				String[] shareWords = SessionConfig.getShareWords(this);
		    	int index = AppUtils.randomIndex(shareWords.length);
		    	String msg = shareWords[index];
		    
		    	String platform = SessionConfig.SharePlatform.getName();
				if ("SinaWeibo".equals(platform)) {
			        SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();//新浪微博 
			        sp.text = msg;
					
					//分享操作 
					Platform weibo = ShareSDK.getPlatform(this, "SinaWeibo"); 
					// 执行分享 
					weibo.share(sp);
				} else if ("Renren".equals(platform)) {
					// Renren posts go through ApiClient with the stored access token and are
					// skipped when no token is saved.
					ApiClient mApiClient = new ApiClient(this);
			        String accessToken = PreferenceHelper.getInstance(this).getString("access_token");
	                if (accessToken != null) {
	                	mApiClient.postStatus(accessToken, msg);
	                }
				} else if ("QZone".equals(platform)) {
					
				}
	    	}
	        
	        // MainActivity opens whether or not anything was shared, but only on the first call.
	        Intent intent = new Intent(this, MainActivity.class);
	        startActivity(intent);
    	}
    }
    
}
