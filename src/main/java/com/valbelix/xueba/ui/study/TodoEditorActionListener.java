package com.valbelix.xueba.ui.study;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class TodoEditorActionListener implements android.widget.TextView.OnEditorActionListener {
    final TodoActivity activity;

    TodoEditorActionListener(TodoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean handled;
        // Actions other than send return false and are left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND)
            handled = activity.addTodo();
        else
            handled = false;
        return handled;
    }
}
