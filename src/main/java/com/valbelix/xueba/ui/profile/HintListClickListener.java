package com.valbelix.xueba.ui.profile;

import android.view.View;

class HintListClickListener implements View.OnClickListener {
	final HintListActivity activity;
	
	HintListClickListener(HintListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// A null hint opens the editor for a new one.
		activity.editHint(null);
	}

}
