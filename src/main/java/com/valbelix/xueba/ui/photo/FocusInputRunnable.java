/*
 * Runnable that moves focus to the AddPhotoActivity description field and then opens the soft
 * keyboard for that field.
 */
package com.valbelix.xueba.ui.photo;

import com.valbelix.xueba.util.TextInputHelper;

class FocusInputRunnable implements Runnable {
	final AddPhotoActivity activity;

	FocusInputRunnable(AddPhotoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.descriptionInput.requestFocus();
		TextInputHelper.showKeyboard(activity, activity.descriptionInput);
	}
}
