package com.valbelix.xueba.ui;

import android.view.View;

/**
 * Title bar save button of EditUsernameActivity: saves the field being edited.
 */
class TitleRightListener implements View.OnClickListener {
	private final EditUsernameActivity activity;

	TitleRightListener(EditUsernameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.editType == 2) {
			activity.saveSignature();
		} else if (activity.editType == 3) {
			activity.saveAge();
		} else {
			activity.saveNickname();
		}
	}
}
