/*
 * Shows the result of a completed study session, even over the lock screen, with the time studied
 * and the current share platform. The duration comes from the stored study_start_time and
 * study_end_time. It feeds both the on-screen message and the text that shareFriend posts. The
 * share button posts and then returns to MainActivity, while the back button and back key return
 * without posting. The decoded background bitmap lives from onCreate until onDestroy recycles it.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.ApiClient;
import com.valbelix.xueba.R;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.share.SessionConfig;
import com.valbelix.xueba.entity.StudyModeStore;

public class StudySuccessActivity extends BaseActivity  {

	TextView messageText;
	ImageView iconView;
	ImageView backgroundView;
	ImageView platformIcon;
	TextView platformName;
	Bitmap backgroundBitmap;
	
	int studyDuration;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lets this screen appear above the lock screen and dismisses the keyguard when it is not
		// secure.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// 2004: keyguard window type
		getWindow().setType(2004);
		
		setContentView(R.layout.activity_status_success);
		
		iconView = (ImageView) findViewById(R.id.status_icon);
		messageText = (TextView) findViewById(R.id.message_text);
		backgroundView = (ImageView) findViewById(R.id.background_image);
		platformIcon = (ImageView) findViewById(R.id.share_platform_icon);
		platformName = (TextView) findViewById(R.id.share_platform);
		
		int startTime = PreferenceHelper.getInstance(this).getInt("study_start_time", 0);
		int endTime = PreferenceHelper.getInstance(this).getInt("study_end_time", 0);
		
		// StudyingActivity compares study_end_time with the clock in seconds. For example, start
		// 1000 and end 2800 give 1800 seconds. Zero or negative leaves the layout's default
		// message.
		studyDuration = endTime - startTime;
		
		if(studyDuration > 0) {
			messageText.setText(String.format("成功学习%s，请继续努力！", TimeUtil.formatDurationShort(studyDuration)));
		}
		
		// Uses the same width-fitting scale as the failure screen, height * screenWidth / width,
		// with any exception swallowed.
		try {
			backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_coin);
			if(backgroundBitmap != null) {
				int width = backgroundBitmap.getWidth();
				int height = backgroundBitmap.getHeight();
				int screenWidth = ToastHelper.getScreenWidth(this);
				int newHeight = height * screenWidth / width;
				android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(screenWidth, newHeight);
				backgroundView.setLayoutParams(layoutParams);
				backgroundView.setImageBitmap(backgroundBitmap);
			}
		} catch (Exception e) {
			
		}
		
		
		StudyModeStore.getMode(this);
		iconView.setImageResource(R.drawable.ic_share_success);
		// Unknown platform names keep the layout's default icon and label.
		String currentPlatform = SessionConfig.SharePlatform.getCurrent();
		if("SinaWeibo".equals(currentPlatform)) {
			platformIcon.setImageResource(R.drawable.ic_platform_sina);
			platformName.setText("微博");
		} else if("Renren".equals(currentPlatform)) {
			platformIcon.setImageResource(R.drawable.ic_platform_renren);
			platformName.setText("人人");
		} else if("QZone".equals(currentPlatform)) {
			platformIcon.setImageResource(R.drawable.ic_platform_qzone);
			platformName.setText("QQ");
		}
		
		ShareSDK.initSDK(this);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}
	
	public void shareFriend(View v) {
		shareFriend();
		// Cancels notification 2002 before leaving, as back does, so the share path and the plain
		// path end the same way.
		NotificationHelper.cancelNotification(this, 2002);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	
	public void back(View v) {
		NotificationHelper.cancelNotification(this, 2002);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens MainActivity without posting and without cancelling the notification.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void shareFriend() {
		// share_success is a format string that takes the duration computed in onCreate, even when
		// that value is zero or negative. ShareSDK is initialised again here before the Sina Weibo
		// share.
		String text = String.format(getString(R.string.share_success), TimeUtil.formatDurationShort(studyDuration));
		String mCurrentPlatform = SessionConfig.SharePlatform.getCurrent();

		ShareSDK.initSDK(this);
		if("SinaWeibo".equals(mCurrentPlatform)) {
			Platform.ShareParams sp = new SinaWeibo.ShareParams();
			sp.text = text;
			
			Platform weibo = ShareSDK.getPlatform(this, "SinaWeibo");
			weibo.share(sp);
		} else if("Renren".equals(mCurrentPlatform)) {
			ApiClient apiClient = new ApiClient(this);
			String token = PreferenceHelper.getInstance(this).getString("access_token");
    		if(token != null) {
    			apiClient.postStatus(token, text);
    		}
		} else if("QZone".equals(mCurrentPlatform)) {
			
		}
	}
	
}
