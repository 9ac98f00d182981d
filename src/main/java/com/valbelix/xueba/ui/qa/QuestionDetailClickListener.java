/*
 * Forwards any click on the view it is attached to into toggleFavorite on the question detail
 * screen, whichever view was clicked.
 */
package com.valbelix.xueba.ui.qa;

import android.view.View;
import android.view.View.OnClickListener;

class QuestionDetailClickListener implements OnClickListener {

    final QuestionDetailActivity activity;

    QuestionDetailClickListener(QuestionDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleFavorite();
    }

}
