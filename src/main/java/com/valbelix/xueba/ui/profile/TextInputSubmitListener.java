/*
 * Saves the editor's text on each click of the attached view, the same save the confirm dialog
 * triggers.
 */
package com.valbelix.xueba.ui.profile;

import android.view.View;

class TextInputSubmitListener implements View.OnClickListener {
	final TextInputActivity activity;
	
	TextInputSubmitListener(TextInputActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.saveText();
	}

}
