/*
 * Handles a pick from a dialog's item list for the question image. Item 0 opens
 * TakePictureActivity, and any other index removes the current image.
 */
package com.valbelix.xueba.ui.qa;

import android.content.DialogInterface;
import android.content.Intent;

class AddQuestionImageChoiceListener implements DialogInterface.OnClickListener {

	final AddQuestionActivity activity;
	
	AddQuestionImageChoiceListener(AddQuestionActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == 0){
			Intent intent = new Intent(activity, TakePictureActivity.class);
			// The picture comes back to the activity's onActivityResult with request code 14, so
			// that handler must check for the same number.
			activity.startActivityForResult(intent, 14);
		}else{
			activity.onImageRemoved();
		}
	}

}
