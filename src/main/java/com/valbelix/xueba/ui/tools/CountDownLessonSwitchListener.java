package com.valbelix.xueba.ui.tools;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.view.SwitchButton;

class CountDownLessonSwitchListener implements SwitchButton.OnCheckedChangeListener {
    final CountDownOptionActivity activity;

    CountDownLessonSwitchListener(CountDownOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(SwitchButton switchButton, boolean checked) {
        // Turning on pins this lesson's id and forces repeat off; turning off falls back to the
        // top_lesson preference, default 0.
        if (checked) {
            activity.originalTop = activity.lesson.lessonId;
            activity.repeatSwitch.setChecked(false);
        } else {
            activity.originalTop = PreferenceHelper
                    .getInstance(activity.context).getLong(
                            "top_lesson", 0L);
        }
    }
}
