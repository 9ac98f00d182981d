/*
 * Full-screen hint shown by study monitoring. handleIntent reads a package from "appPackage" and a
 * mode from "data_mode": mode 1 uses the red logo and study hints, and any other value uses the
 * blue logo and sleep hints. In each branch, a background bitmap from CircleIcons switches to a
 * text hint. Without one, a solid colour is shown with either a per-package image or the user's
 * custom text sized to its length. Every way out finishes the activity, and the button and back
 * key also go to the home screen.
 */
package com.valbelix.xueba.ui.study;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.StudyMode;
import com.valbelix.xueba.ui.BaseActivity;
import com.valbelix.xueba.util.AppMonitor;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.HintUtils;
import com.valbelix.xueba.view.imageview.CoverImageView;

/**
 * 学习监控弹出的提示窗口
 */
public class HintActivity extends BaseActivity{
	// 提示LOGO
	private ImageView logoImageView;
	// 提示的内容
	private ImageView hintImageView;

	private CoverImageView bgImageView;

	/**
	 * customHintText is used over a custom background, and defaultHintText over the plain colour.
	 */
	private TextView customHintText, defaultHintText;
	// 我错了按钮
	private Button okButton;
	// 提示的模式
	public int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint);

		bgImageView = (CoverImageView) findViewById(R.id.bg_image_view);
		logoImageView = (ImageView) findViewById(R.id.imageview);
		hintImageView = (ImageView) findViewById(R.id.img_hint);
		customHintText = (TextView) findViewById(R.id.custom_txt_hint);
		defaultHintText = (TextView) findViewById(R.id.custom_txt_hint_default);
		okButton = (Button) findViewById(R.id.btn_ok);

		// Content is filled from the launching intent here, and again in onNewIntent when this
		// instance receives a new intent.
		handleIntent(getIntent());
		// Makes the window fill the screen in both directions.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Redraws everything, so the hint matches the new intent's package and mode.
		handleIntent(intent);
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Runs when the user leaves by choice, such as pressing Home, so the hint does not stay
		// open behind.
		finish();
	}

	public void handleIntent(Intent intent){
		if(intent != null ){
			// The button text follows the saved study mode, not data_mode; only study mode 1 gets
			// "我错了".
			if (StudyMode.getStudyMode(this) != 1) {
				okButton.setText("知道了");
			} else {
				okButton.setText("我错了");
			}
			// Holds the appPackage extra, which selects the per-app images and punish hints.
			String className = intent.getStringExtra("appPackage");
			mode = intent.getIntExtra("data_mode", 1);
			if(mode == 1){
				logoImageView.setImageResource(R.drawable.app_logo_red);
				String customHint = HintUtils.getCustomStudyHint(this);
				Bitmap bitmap = CircleIcons.getMyStyleBackground(this, true);
				// With no bitmap, a solid colour is shown. Then a null custom hint shows the
				// package image, and a custom hint shows text instead.
				if(bitmap == null){
					bgImageView.setImageResource(R.color.bg_color_red);

					if(customHint == null) {
						hintImageView.setImageResource(HintUtils.getStudyLogoRes(this, className));
						hintImageView.setVisibility(View.VISIBLE);
						customHintText.setVisibility(View.INVISIBLE);
						defaultHintText.setVisibility(View.INVISIBLE);
					}else {
						hintImageView.setVisibility(View.INVISIBLE);
						customHintText.setVisibility(View.INVISIBLE);
						defaultHintText.setVisibility(View.VISIBLE);
						// The text size, in pixels, comes from AppUtils.calcGridItemWidth given
						// the hint length, so it depends on how long the custom text is.
						defaultHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.calcGridItemWidth(this, customHint.length()));
						defaultHintText.setText(customHint);
					}
				}else{
					// With a background image, the image hint is hidden and text is shown: the
					// custom hint if set, otherwise the punish hint for this package.
					bgImageView.setImageBitmap(bitmap);

					hintImageView.setVisibility(View.INVISIBLE);
					customHintText.setVisibility(View.VISIBLE);
					defaultHintText.setVisibility(View.GONE);
					if(customHint == null){
						customHintText.setText(HintUtils.getStudyPunishHint(this, className));
					}else{
						customHintText.setText(customHint);
					}
				}
			}else{
				// Mirrors the study branch, with blue assets and sleep hints.
				logoImageView.setImageResource(R.drawable.app_logo_blue);
				String customHint = HintUtils.getCustomSleepHint(this);
				Bitmap bitmap = CircleIcons.getMyStyleBackground(this, true);
				if(bitmap == null){
					bgImageView.setImageResource(R.color.bg_color_blue);
					if(customHint == null) {
						hintImageView.setImageResource(HintUtils.getSleepLogoRes(this, className));
						hintImageView.setVisibility(View.VISIBLE);
						customHintText.setVisibility(View.INVISIBLE);
						defaultHintText.setVisibility(View.INVISIBLE);
					}else {
						hintImageView.setVisibility(View.INVISIBLE);
						customHintText.setVisibility(View.INVISIBLE);
						defaultHintText.setVisibility(View.VISIBLE);
						defaultHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.calcGridItemWidth(this, customHint.length()));
						defaultHintText.setText(customHint);
					}
				}else{
					bgImageView.setImageBitmap(bitmap);

					hintImageView.setVisibility(View.INVISIBLE);
					customHintText.setVisibility(View.VISIBLE);
					defaultHintText.setVisibility(View.GONE);
					if(customHint == null) {
						customHintText.setText(HintUtils.getSleepPunishHint(this, className));
					}else {
						customHintText.setText(customHint);
					}
				}
			}
		}
	}

	public void onBtnOk(View v){
		// Finishes first so the hint is not returned to after going home.
		finish();
		AppMonitor.goHome(HintActivity.this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the default back action does not run and the key
		// behaves like the button.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			AppMonitor.goHome(HintActivity.this);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
