/*
 * Image-load callback that shows a prepared dialog only after its picture has finished loading,
 * and only when the context is a QuestionListActivity that is not finishing.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.valbelix.xueba.ui.qa.QuestionListActivity;

final class AdImageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
	final Context context;
	final Dialog dialog;
	
	AdImageLoadListener(Context context, Dialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}
	
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// With any other context type, or an activity that is finishing, the dialog stays unshown.
		if (context instanceof QuestionListActivity
				&& !((QuestionListActivity) context).isFinishing()) {
			// 广告成功加载显示后才弹出该提示
			DialogUtils.showDialog(dialog);
		}
	}
}
