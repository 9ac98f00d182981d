package com.valbelix.xueba.ui.study;

import android.view.KeyEvent;
import android.widget.TextView;

class TodoEditorActionListener implements android.widget.TextView.OnEditorActionListener {
    final TodoActivity activity;

    TodoEditorActionListener(TodoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
        boolean flag;
        // 4 is EditorInfo.IME_ACTION_SEND. Other actions return false and are left to the default
        // handling.
        if (i == 4)
            flag = activity.addTodo();
        else
            flag = false;
        return flag;
    }
}
