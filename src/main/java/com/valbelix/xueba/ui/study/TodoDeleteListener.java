package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.entity.Todo;
import com.valbelix.xueba.util.DialogUtils;

class TodoDeleteListener implements DialogUtils.ConfirmListener {
    final TodoActivity activity;
    final Todo todo;

    TodoDeleteListener(TodoActivity todoactivity, Todo todo1) {
        super();
        activity = todoactivity;
        todo = todo1;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        // Only listAdapter is refreshed, since deletion happens in mode 2. editAdapter reloads
        // when mode 2 is left.
        activity.deleteTodo(todo.id);
        activity.listAdapter.refresh();
    }
}
