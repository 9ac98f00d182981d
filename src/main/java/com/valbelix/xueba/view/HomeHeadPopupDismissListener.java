/*
 * Closes the head view's tomato dialog on click, if it exists and is showing; otherwise the tap
 * does nothing.
 */
package com.valbelix.xueba.view;

import android.view.View;

class HomeHeadPopupDismissListener implements View.OnClickListener {

    final HomeHeadView headView;

    HomeHeadPopupDismissListener(HomeHeadView view) {
        headView = view;
    }

	@Override
	public void onClick(View v) {
		if (headView.tomatoDialog != null && headView.tomatoDialog.isShowing()) headView.tomatoDialog.dismiss();
	}

}
