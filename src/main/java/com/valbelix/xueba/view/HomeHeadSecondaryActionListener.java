/*
 * Click handler that opens the head view's picker for the tomato relax duration.
 */
package com.valbelix.xueba.view;

import android.view.View;

class HomeHeadSecondaryActionListener implements View.OnClickListener {

    final HomeHeadView headView;

    HomeHeadSecondaryActionListener(HomeHeadView view) {
        headView = view;
    }

	@Override
	public void onClick(View v) {
		headView.showRelaxPicker();
	}

}
