/*
 * Each click of the attached view hands off to the editor's exit confirmation; nothing is saved or
 * closed here.
 */
package com.valbelix.xueba.ui.profile;

import android.view.View;

class TextInputClickListener implements View.OnClickListener {
	final TextInputActivity activity;
	
	TextInputClickListener(TextInputActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.confirmExit();
	}

}
