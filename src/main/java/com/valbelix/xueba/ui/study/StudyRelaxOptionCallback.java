/*
 * Applies the chosen relax-time option: its value, cast to Integer, becomes tomatoRelaxTime, and
 * its label is shown in tomatoRelaxText. A non-Integer value makes the cast throw.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.util.DialogUtils;

class StudyRelaxOptionCallback implements DialogUtils.ItemSelectListener {
    final StudyActivity activity;

    StudyRelaxOptionCallback(StudyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(OptionListAdapter.OptionItem item) {
        activity.tomatoRelaxTime = (Integer) item.value;
        activity.tomatoRelaxText.setText(item.label);
    }

}
