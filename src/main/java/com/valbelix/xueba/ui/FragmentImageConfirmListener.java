/*
 * Dialog item listener: choosing the first item (which == 0) exports the image at the stored URL
 * through the fragment, and any other choice does nothing.
 */
package com.valbelix.xueba.ui;

import android.content.DialogInterface;

class FragmentImageConfirmListener implements DialogInterface.OnClickListener {
	private final FragmentImageDetail fragment;
	private final String url;
	
	FragmentImageConfirmListener(FragmentImageDetail fragment, String url) {
		this.fragment = fragment;
		this.url = url;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == 0)
			fragment.exportImage(url);
	}
	
}
