/*
 * Dialog that shows a verification code image from a URL and collects the typed code. The listener
 * is passed at construction, and showCode loads the image. On the first show it also posts a task
 * that focuses the input and opens the keyboard. OK passes a non-empty trimmed code to the
 * listener and closes the dialog, cancel closes it, and tapping the image loads it again.
 */
package com.valbelix.xueba.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.TextInputHelper;

public class VerifyCodeDialog extends Dialog implements View.OnClickListener{
	
	private Button okButton, cancelButton;
	private ImageView codeImage;
	/**
	 * VerifyCodeFocusTask reads this field to focus the input after the dialog shows.
	 */
	EditText codeInput;
	protected Context context;
	protected String imageUrl;
	protected VerifyCodeListener listener;
	protected com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
	
	public VerifyCodeDialog(Context context, VerifyCodeListener listener) {
		super(context, R.style.dialog);
		this.context = context;
		View parent = LayoutInflater.from(context).inflate(R.layout.dialog_vcode, null);
		okButton = (Button) parent.findViewById(R.id.dialog_btn_ok);
		cancelButton = (Button) parent.findViewById(R.id.dialog_btn_cancel);
		codeInput = (EditText) parent.findViewById(R.id.edittext);
		codeImage = (ImageView) parent.findViewById(R.id.imageview);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		codeImage.setOnClickListener(this);
		setContentView(parent);
		
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ToastHelper.getScreenWidth(context) * 7 / 8;
		window.setAttributes(lp);
		// Memory and disk caching are both off, so each load, including a reload on tap, requests
		// the image again.
		imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build();
		this.listener = listener;
	}
	
	public void showCode(String url){
		imageUrl = url;
		loadImage(imageUrl);
		if(!isShowing()){
			show();
			// Focus is posted so it runs after the window is shown; calling showCode while the
			// dialog is already showing only swaps the image.
			codeInput.post(new VerifyCodeFocusTask(this));
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == okButton){
			// With no listener set, OK does nothing and the dialog stays open.
			if(listener != null){
				String code = codeInput.getText().toString().trim();
				if(TextUtils.isEmpty(code)){
					ToastHelper.showToast(context, "请输入验证码");
					return;
				}
				listener.onCodeEntered(code);
				// context is cast to Activity, so the dialog must be built with an Activity
				// context.
				TextInputHelper.hideKeyboard((Activity)context, codeInput);
				dismiss();
			}
		} else if(v == cancelButton){
			dismiss();
			TextInputHelper.hideKeyboard((Activity)context, codeInput);
		} else if(v == codeImage){
			loadImage(imageUrl);
		}
	}

	private void loadImage(String url) {
		// A placeholder the height of a button and 100 dp wide shows until the real image arrives.
		int height = context.getResources().getDimensionPixelOffset(R.dimen.btn_height);
		int width = ToastHelper.dpToPx(getContext(), 100.0F);
		Drawable d = context.getResources().getDrawable(R.drawable.ic_image_loading_bg);
		d.setBounds(0, 0, width, height);
		codeImage.setImageDrawable(d);
		ImageLoaderUtil.displayImage(url, codeImage, imageOptions);
	}
	
	public interface VerifyCodeListener{
		public void onCodeEntered(String code);
	}
}
