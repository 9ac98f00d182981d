/*
 * Click handler that opens the head view's picker for the tomato study duration.
 */
package com.valbelix.xueba.view;

import android.view.View;

class HomeHeadPrimaryActionListener implements View.OnClickListener {

    final HomeHeadView headView;

    HomeHeadPrimaryActionListener(HomeHeadView view) {
        headView = view;
    }

	@Override
	public void onClick(View v) {
		headView.showTomatoStudyPicker();
	}

}
