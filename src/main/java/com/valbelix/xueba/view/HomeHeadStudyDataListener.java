/*
 * Stores the picked tomato study duration from item.value, which must be an Integer, and shows its
 * label; the save handler persists it later.
 */
package com.valbelix.xueba.view;

import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.util.DialogUtils;

class HomeHeadStudyDataListener implements DialogUtils.ItemSelectListener {

    final HomeHeadView headView;

    HomeHeadStudyDataListener(HomeHeadView homeheadview) {
        headView = homeheadview;
    }

	@Override
	public void onItemSelected(OptionListAdapter.OptionItem item) {
		 headView.tomatoStudyTime = (Integer) item.value;
		 headView.tomatoStudyText.setText(item.label);
	}

}
