package com.valbelix.xueba.util;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.valbelix.xueba.adapter.OptionListAdapter;

/**
 * Reports the tapped item, then closes the dialog. The cast requires the adapter to return a
 * OptionListAdapter.OptionItem for every position.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {
	final OptionListAdapter adapter;
	final DialogUtils.ItemSelectListener listener;
	final Dialog dialog;
	
	ItemClickListener(OptionListAdapter adapter, DialogUtils.ItemSelectListener listener, Dialog dialog) {
		this.adapter = adapter;
		this.listener = listener;
		this.dialog = dialog;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		OptionListAdapter.OptionItem item = (OptionListAdapter.OptionItem) adapter.getItem(position);
		if (listener != null) {
			listener.onItemSelected(item);
		}
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
