package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.entity.Todo;
import com.valbelix.xueba.util.DialogUtils;

class TodoDeleteListener implements DialogUtils.ConfirmListener {
    final TodoActivity activity;
    final Todo todo;

    TodoDeleteListener(TodoActivity activity, Todo todo) {
        super();
        this.activity = activity;
        this.todo = todo;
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
