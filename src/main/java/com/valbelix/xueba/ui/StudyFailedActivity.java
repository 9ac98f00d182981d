/*
 * Shows the screen after a failed study session and applies a penalty when the user leaves it.
 * onCreate picks the penalty in the field mode: 1 plays music through a service, and 2 posts a
 * random text to the current share platform. It then lays out the views to match, unless the
 * stored study mode is 2, which shows only an OK button and applies no penalty. The buttons, the
 * back key, leaving via home and destruction without finishing all go through returnToMain, which
 * applies the penalty and opens MainActivity. The shared flag is the state these paths share, so
 * the penalty runs at most once per screen instance.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.ApiClient;
import com.valbelix.xueba.R;
import com.valbelix.xueba.share.SessionConfig;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.entity.StudyModeStore;

public class StudyFailedActivity extends BaseActivity {
	
	ImageView platformIcon;
	TextView platformName;
	ImageView backgroundImage;
	ImageView statusIcon;
	TextView messageText;
	Button okButton;
	Button playMusicButton;
	View shareView;
	Bitmap backgroundBitmap;
	/**
	 * Set once the penalty has run. The music branch of returnToMain and shareFriend both check
	 * and set it, so repeated exits don't repeat the penalty.
	 */
	private boolean shared = false;
	
	// 1: the penalty is playing music, 2: the penalty is a post on the share platform
	private int mode = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sharing (2) is chosen only when AppUtils.randomIndex(1000) returns below 500 and a
		// network is available. Otherwise, including whenever the device is offline, music (1) is
		// used.
		mode = AppUtils.randomIndex(1000) < 500 && NetworkUtils.isNetworkAvailable(this) ? 2 : 1;
		
		setContentView(R.layout.activity_status_failed);
		
		platformIcon = (ImageView) findViewById(R.id.share_platform_icon);
		platformName = (TextView) findViewById(R.id.share_platform);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		statusIcon = (ImageView) findViewById(R.id.status_icon);
		messageText = (TextView) findViewById(R.id.message_text);
		shareView = (View) findViewById(R.id.share_view);
		
		okButton = (Button) findViewById(R.id.btn_ok);
		playMusicButton = (Button) findViewById(R.id.btn_play_music);
		
		// Scales the background to the screen width while keeping its aspect ratio, multiplying
		// before dividing to keep integer precision. For example, a 720x1280 bitmap on a 1080-wide
		// screen gets 1280*1080/720 = 1920 high. A null decode skips this, and an exception such
		// as division by a zero width is swallowed, leaving the layout's default.
		try {
			backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_egg);
			if(backgroundBitmap != null) {
				int width = backgroundBitmap.getWidth();
				int height = backgroundBitmap.getHeight();
				int screenWidth = ToastHelper.getScreenWidth(this);
				int newHeight = height * screenWidth / width;
				android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(screenWidth, newHeight);
				backgroundImage.setLayoutParams(layoutParams);
				backgroundImage.setImageBitmap(backgroundBitmap);
			}
		} catch (Exception e) {
		}
		
		
		
		// Stored mode 2 shows only the OK button and no penalty. Every other stored mode,
		// including 3, shows the penalty chosen above and applies it on leaving.
		if(StudyModeStore.getMode(this) == 2) {
			shareView.setVisibility(View.INVISIBLE);
			okButton.setVisibility(View.VISIBLE);
			playMusicButton.setVisibility(View.INVISIBLE);
			statusIcon.setImageResource(R.drawable.ic_share_failed);
			messageText.setText(R.string.failed_message_gentle_mode);
		} else {
			statusIcon.setImageResource(R.drawable.ic_share_failed);
			okButton.setVisibility(View.INVISIBLE);
			if(mode == 1) {
				shareView.setVisibility(View.INVISIBLE);
				playMusicButton.setVisibility(View.VISIBLE);
				messageText.setText(R.string.failed_message_hard_mode);
			} else {
				messageText.setText(R.string.failed_message_normal_mode);
				shareView.setVisibility(View.VISIBLE);
				playMusicButton.setVisibility(View.INVISIBLE);
				
				// Only the three known platform names set an icon and label; any other value
				// leaves the layout's defaults.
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
			}
		}
		
		// Initialises ShareSDK before shareFriend can call ShareSDK.getPlatform.
		ShareSDK.initSDK(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Destroying the screen without finishing also applies the penalty. A screen that finishes
		// has already gone through returnToMain, which started the main screen.
		if(!isFinishing()) {
			returnToMain();
		}
		
		// Frees the decoded background's pixel memory; nulling the field makes the check skip it
		// afterwards.
		if(backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes back so the default handling does not run; returnToMain finishes the screen
		// after applying the penalty.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			returnToMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Runs when the user leaves through home or a similar action, so switching away also
		// applies the penalty.
		super.onUserLeaveHint();
		Logger logger = this.log;
		returnToMain();
	}
	
	public void onBtnOk(View v) {
		returnToMain();
	}
	
	public void onBtnPlayMusic(View view) {
		returnToMain();
	}
	
	/**
	 * Routes through returnToMain like the other buttons; the post happens there only when the
	 * chosen penalty is sharing.
	 */
	public void shareFriend(View v) {
		returnToMain();
	}
	
	/**
	 * Posts a randomly picked share text to the current platform. Renren posts through ApiClient
	 * only when an access token is stored, while Sina Weibo and QZone post through ShareSDK, with
	 * QZone getting a ShareActionListener. Any other platform posts nothing, yet shared is still
	 * set.
	 */
	public void shareFriend() {
		if(shared) {
			return;
		} else {
			shared = true;
		}
		String[] shareTexts = SessionConfig.getShareTexts(this);
		String text = shareTexts[AppUtils.randomIndex(shareTexts.length)];
		String currentPlatform = SessionConfig.SharePlatform.getCurrent();
		if("Renren".equals(currentPlatform)) {
    		String token = PreferenceHelper.getInstance(this).getString("access_token");
    		if(token != null) {
    			new ApiClient(this).postStatus(token, text);
    		}
    	} else if("SinaWeibo".equals(currentPlatform)) {
    		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
    		sp.text = text;
    		
    		Platform weibo = ShareSDK.getPlatform(this, "SinaWeibo");
    		weibo.share(sp);
    	} else if("QZone".equals(currentPlatform)) {
    		Logger logger = this.log;
    		QZone.ShareParams sp = new QZone.ShareParams();
    		sp.title = "标题";
    		sp.titleUrl = "http://studyapp.example";
    		sp.text = text;
    		sp.imageUrl = "http://img.hb.aicdn.com/9e9ca9f4fee6761e1e8a694c1fe38c4e8f0962e726e82-8m8iFY";
    		sp.comment = "comment";
    		sp.site = "我要当学霸";
    		sp.siteUrl = "http://studyapp.example";
    		
    		Platform qzone = ShareSDK.getPlatform(this, "QZone");
    		qzone.setPlatformActionListener(new ShareActionListener(this));
    		qzone.share(sp);
    	}
	}
	
	private void returnToMain() {
		// Every stored mode but 2 triggers the penalty shown. Mode 2 just returns to MainActivity.
		int mode = StudyModeStore.getMode(this);
		if(mode != 2) {
			// The field mode chooses the penalty here, not the stored mode read into the local
			// variable above. The music service starts only when shared is still false.
			if(this.mode == 1) {
				if(!shared) {
					shared = true;
					startService(new Intent("com.valbelix.xueba.action.PLAY_MUSIC"));
				}
			} else {
				shareFriend();
			}
		}
		// MainActivity opens in every mode, so each exit path ends by closing this screen.
		startActivity(new Intent(StudyFailedActivity.this, MainActivity.class));
		finish();
	}
	
}
