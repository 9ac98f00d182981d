/*
 * Opens the countdown editor for the tapped lesson, passing it as a parcelable under
 * intent_lesson.
 */
package com.valbelix.xueba.ui.tools;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.util.IntentExtras;

class CountDownLessonItemClickListener implements AdapterView.OnItemClickListener {
    final CountDownActivity activity;

    CountDownLessonItemClickListener(CountDownActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Header views are subtracted from the list position before the adapter lookup, so with
        // two headers, position 5 reads lesson 3.
        Lesson lesson = (Lesson) activity.adapter
                .getItem(position - activity.listView.getHeaderViewsCount());
        // When the adapter yields no lesson, nothing is started.
        if (lesson == null)
            return;

        Intent intent = new Intent(activity, CountDownOptionActivity.class);
        IntentExtras.putParcelable(intent, "intent_lesson", lesson);
        activity.startActivity(intent);
    }
}
