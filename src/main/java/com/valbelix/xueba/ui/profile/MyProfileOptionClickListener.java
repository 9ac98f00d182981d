/*
 * Handles the image source dialog: row 0 takes a photo, row 1 opens the album, and other rows do
 * nothing.
 */
package com.valbelix.xueba.ui.profile;

import android.content.DialogInterface;

import com.valbelix.xueba.config.PickImageManager;

class MyProfileOptionClickListener implements DialogInterface.OnClickListener {
	final MyProfileActivity activity;
	
	MyProfileOptionClickListener(MyProfileActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == 0){
			// The returned path is kept on the activity as imagePath; the album branch leaves it
			// unchanged.
			activity.imagePath = PickImageManager.getInstance().takePhoto(activity, null);
		}else if(which == 1){
			PickImageManager.getInstance().pickFromAlbum(activity, null);
		}
	}

}
