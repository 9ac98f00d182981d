package com.valbelix.xueba.ui.profile;

import android.content.DialogInterface;

/**
 * The avatar source dialog of ProfileActivity: item 0 takes a photo, item 1 picks a local image.
 */
class AvatarChooserListener implements DialogInterface.OnClickListener {
	final ProfileActivity activity;

	AvatarChooserListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			activity.takePhoto();
		} else if (which == 1) {
			activity.pickFromGallery();
		}
	}
}
