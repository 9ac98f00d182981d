/*
 * Stores the picked relax duration from item.value, which must be an Integer or the cast throws,
 * and shows its label. Nothing is saved here.
 */
package com.valbelix.xueba.view;

import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.util.DialogUtils;

class HomeHeadRelaxDataListener implements DialogUtils.ItemSelectListener {

    final HomeHeadView headView;

    HomeHeadRelaxDataListener(HomeHeadView view) {
        headView = view;
    }

	@Override
	public void onItemSelected(OptionListAdapter.OptionItem item) {
		headView.tomatoRelaxTime = (Integer) item.value;
        headView.tomatoRelaxText.setText(item.label);
	}

}
