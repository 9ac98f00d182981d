package com.valbelix.xueba.ui.profile;

import android.view.View;

class HintListClickListener implements View.OnClickListener {
	final HintListActivity activity;
	
	HintListClickListener(HintListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// The click saves with a null argument rather than view data.
		activity.saveHint(null);
	}

}
