/*
 * Opens the countdown editor with no lesson attached, unlike the lesson item click, which passes
 * the chosen lesson.
 */
package com.valbelix.xueba.ui.tools;

import android.content.Intent;
import android.view.View;

class CountDownAddClickListener implements View.OnClickListener {
    final CountDownActivity activity;

    CountDownAddClickListener(CountDownActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, CountDownOptionActivity.class);
        activity.startActivity(intent);
    }
}
