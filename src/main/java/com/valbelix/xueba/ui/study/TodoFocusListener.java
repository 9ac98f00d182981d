package com.valbelix.xueba.ui.study;

import android.view.View;

import com.valbelix.xueba.R;

class TodoFocusListener implements android.view.View.OnFocusChangeListener {
    final TodoActivity activity;

    TodoFocusListener(TodoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focus on the input means typing mode (3); losing it returns to mode 1.
        if (hasFocus) {
            activity.mode = 3;
            activity.titleView.rightButton.setImageResource(R.drawable.ic_menu_set);
        } else {
            activity.mode = 1;
            activity.titleView.rightButton.setImageResource(R.drawable.ic_menu_edit);
        }
    }
}
