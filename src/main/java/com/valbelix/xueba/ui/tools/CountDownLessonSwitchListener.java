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
        // top_lesson preference, default 0, or to 0 when that preference is this lesson.
        if (checked) {
            activity.originalTop = activity.lesson.lessonId;
            activity.repeatSwitch.setChecked(false);
        } else {
            long storedTop = PreferenceHelper
                    .getInstance(activity.context).getLong(
                            "top_lesson", 0L);
            activity.originalTop = storedTop == activity.lesson.lessonId ? 0L : storedTop;
        }
    }
}
