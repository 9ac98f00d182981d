/*
 * When the avatar finishes loading, fills the activity's bgImageView with a blurred copy, reusing
 * a cached blur keyed by the URI plus "_blur" and otherwise showing the bg_color resource.
 */
package com.valbelix.xueba.ui.user;

import android.graphics.Bitmap;
import android.view.View;

import com.valbelix.common.lib.blur.BlurUtil;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.BitmapCache;

class BlurAvatarLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
	final UserDetailActivity activity;

	BlurAvatarLoadListener(UserDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		Bitmap blurBg = BitmapCache.getInstance().get(imageUri+"_blur");
		if(blurBg != null){
			this.activity.bgImageView.setImageBitmap(blurBg);
		}else{
			if(loadedImage != null){
				blurBg = BlurUtil.blur(loadedImage, 25);
			}
			// A null loadedImage and a null blur result both reach the bg_color fallback below.
			if(blurBg != null){
				BitmapCache.getInstance().put(imageUri+"_blur", blurBg);
				this.activity.bgImageView.setImageBitmap(blurBg);
				return;
			}
			this.activity.bgImageView.setImageResource(R.color.bg_color);
		}
	}
}
