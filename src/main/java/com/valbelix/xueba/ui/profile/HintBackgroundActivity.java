/*
 * Lets the user set a custom background image: pick one from the album, take a photo, open
 * SuCaiActivity, or view an examples web page, and a switch turns the background preference on or
 * off. A picked or captured image is scaled to the screen below the status bar, copied to a fixed
 * file from FileConfig, and shown as a preview. The photo path is saved across activity recreation
 * and handed back to PickImageManager, so a camera result can still be found after the activity is
 * rebuilt. onResume re-reads the image and the switch each time the screen returns.
 */
package com.valbelix.xueba.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.BitmapCache;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.PickImageManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;

import java.util.HashMap;

public class HintBackgroundActivity extends BaseBrightnessActivity implements OnClickListener{

	/**
	 * Mirrors the "my_background" preference; its listener is set up in onCreate and its state is
	 * refreshed again in onResume.
	 */
	SwitchButton bgSwitch;
	private ImageView backgroundView;
	/**
	 * Set only when taking a photo, by takePhoto, and saved and restored with the instance state.
	 */
	private String imagePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_hint_background);
		
		backgroundView = (ImageView) findViewById(R.id.imageView_bg);
		
		findViewById(R.id.item_mybg_album).setOnClickListener(this);
		findViewById(R.id.item_mybg_photograph).setOnClickListener(this);
		findViewById(R.id.item_mybg_sucai).setOnClickListener(this);
		findViewById(R.id.item_mybg_examples).setOnClickListener(this);
		// The open row has its own toggle listener, so it is not handled in onClick.
		findViewById(R.id.item_mybg_open).setOnClickListener(new HintBackgroundToggleListener(this));
		
		bgSwitch = (SwitchButton) findViewById(R.id.item_mybg_openbg);
		// The preference counts as on when it has never been set.
		bgSwitch.setChecked(PreferenceHelper.getInstance(HintBackgroundActivity.this).getBoolean("my_background", true));
		bgSwitch.setOnCheckedChangeListener(new HintBackgroundSwitchListener(HintBackgroundActivity.this));
		
		applyTheme();
		// The analytics event logs where the screen was opened from, with a fixed fallback label
		// when no "extra_from" extra was sent.
		String from = getIntent().getStringExtra("extra_from");
		if(from == null){
			from = "其他";
		}
		HashMap<String, String> event = new HashMap<>();
		event.put("来源", from);
		Analytics.logEvent(this, "custom_bg", event);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.item_mybg_album:
			PickImageManager.getInstance().pickFromAlbum(this, null);
			break;
		case R.id.item_mybg_sucai:
			startActivity(new Intent(this, SuCaiActivity.class));
			break;
		case R.id.item_mybg_examples:
			WebViewActivity.startUrl(this, BaseApi.buildUrl(this, "/page/gexinghua"));
			break;
		case R.id.item_mybg_photograph:
			imagePath = PickImageManager.getInstance().takePhoto(this, null);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.debug("=======onActivityResult======requestCode:" + requestCode + ",resultCode:" + resultCode);
		
		// Cancelled or failed picks are ignored; nothing is copied and the preference is left
		// unchanged.
		if(resultCode == Activity.RESULT_OK){
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The top of the visible frame is the status bar height. The image is sized to the
			// screen height minus that height, for example 1920 - 72 = 1848 pixels.
			int statusBarHeight = frame.top;
			
			String photoSrc = PickImageManager.getInstance().handleActivityResult(this, requestCode, data, 
					ToastHelper.getScreenWidth(this), ToastHelper.getScreenHeight(this) - statusBarHeight, 0, 0, 0, null);
			// An empty path means no usable image came back, so the current background is kept.
			if(!TextUtils.isEmpty(photoSrc)){
				// Overwrites the fixed background file with the new image.
				FileUtils.copyFile(photoSrc, FileConfig.getMyStyleBgFile(this).getAbsolutePath());
				
				// Drops the cached "mystyle_bg" entry before reading the background again, so the
				// preview comes from the newly copied file instead of a cached bitmap.
				BitmapCache.getInstance().remove("mystyle_bg");
				Bitmap myStyleBg = CircleIcons.getMyStyleBackground(this, false);
				if(myStyleBg != null){
					backgroundView.setImageBitmap(myStyleBg);
				}
				
				// A newly chosen image also turns the background preference on.
				PreferenceHelper.getInstance(this).putBoolean("my_background", true);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so a background or switch change made elsewhere
		// shows here.
		Bitmap myStyleBg = CircleIcons.getMyStyleBackground(this, false);
		if(myStyleBg != null){
			backgroundView.setImageBitmap(myStyleBg);
		}
		bgSwitch.setChecked(PreferenceHelper.getInstance(HintBackgroundActivity.this).getBoolean("my_background", true));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		logger.debug("onSaveInstanceState:" + imagePath);
        // Keeps the pending photo path in case the activity is destroyed while the camera is open.
        outState.putString("extra_image_path", imagePath);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState); 
		if(savedInstanceState != null){
			String savedPath = savedInstanceState.getString("extra_image_path");
			logger.debug("onRestoreInstanceState:" + savedPath);
	        // Only a non-empty path is restored, and it is also handed to PickImageManager, so
	        // that handleActivityResult can find the photo.
	        if(!TextUtils.isEmpty(savedPath)){
	        	imagePath = savedPath;
	        	PickImageManager.getInstance().setPhotoPath(imagePath);
	        }
		}
	}
	
	/**
	 * Binds the page, title, item rows, their texts and the dividers to theme attributes, and
	 * stores the result in the inherited themeApplier.
	 */
	private void applyTheme(){
		themeApplier = new ThemeBuilder(this)
		.backgroundColor(R.id.root, R.attr.page_background_color)
		.backgroundColor(R.id.title, R.attr.title_background_color)
		.backgroundColor(R.id.item1, R.attr.item_background_drawable)
		.backgroundColor(R.id.item2, R.attr.item_background_drawable)
		.backgroundColor(R.id.item3, R.attr.item_background_drawable)
		.backgroundDrawable(R.id.ll_item1, R.attr.item_background_color)
		.backgroundDrawable(R.id.item_mybg_album,R.attr.item_background_color)
		.backgroundDrawable(R.id.item_mybg_photograph, R.attr.item_background_color)
		.backgroundDrawable(R.id.item_mybg_sucai, R.attr.item_background_color)
		.backgroundDrawable(R.id.item_mybg_examples, R.attr.item_background_color)
		.backgroundDrawable(R.id.item_mybg_open, R.attr.item_background_color)
		.textColor(R.id.item_mybg_album, R.attr.item_text_color)
		.textColor(R.id.item_mybg_photograph, R.attr.item_text_color)
		.textColor(R.id.item_mybg_sucai, R.attr.item_text_color)
		.textColor(R.id.item_mybg_examples, R.attr.item_text_color)
		.textColor(R.id.tv1, R.attr.item_text_color)
		.backgroundColor(R.id.divide1, R.attr.dividing_line_color)
		.backgroundColor(R.id.divide2, R.attr.dividing_line_color)
		.build();
	}
}
