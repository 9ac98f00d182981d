/*
 * Applies the chosen study-time option: its value, cast to Integer, becomes tomatoStudyTime, and
 * its label is shown in tomatoStudyText. A non-Integer value throws.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.util.DialogUtils;

class StudyTimeOptionCallback implements DialogUtils.ItemSelectListener {
    final StudyActivity activity;

    StudyTimeOptionCallback(StudyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(OptionListAdapter.OptionItem item) {
        activity.tomatoStudyTime = (Integer) item.value;
        activity.tomatoStudyText.setText(item.label);
    }

}
