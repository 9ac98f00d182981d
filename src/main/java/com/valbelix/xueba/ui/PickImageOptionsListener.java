/*
 * Image option dialog: index 0 takes a photo and stores the returned path on the activity, index 1
 * picks from the album, and any other index tells the activity the image was removed.
 */
package com.valbelix.xueba.ui;

import android.content.DialogInterface;

import com.valbelix.xueba.config.PickImageManager;

class PickImageOptionsListener implements DialogInterface.OnClickListener {
	private final BasePickImageActivity activity;
	
	PickImageOptionsListener(BasePickImageActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == 0) {
			activity.imagePath = PickImageManager.getInstance().takePhoto(activity, null);
		} else if(which == 1) {
			PickImageManager.getInstance().pickFromAlbum(activity, null);
		} else {
			activity.onImageRemoved();
		}
	}
	
}
