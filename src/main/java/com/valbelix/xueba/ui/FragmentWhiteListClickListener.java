/*
 * Click listener that asks the given FragmentWhiteList to load its app list again each time the
 * view is clicked.
 */
package com.valbelix.xueba.ui;

import android.view.View;

import com.valbelix.xueba.ui.study.FragmentWhiteList;

class FragmentWhiteListClickListener implements View.OnClickListener {
	private final FragmentContentActivity activity;
	private final FragmentWhiteList list;
	
	FragmentWhiteListClickListener(FragmentContentActivity activity, FragmentWhiteList list) {
		this.activity = activity;
		this.list = list;
	}
	
	@Override
	public void onClick(View v) {
		list.loadAppList();
	}
	
}
