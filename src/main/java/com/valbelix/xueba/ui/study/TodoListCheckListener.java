package com.valbelix.xueba.ui.study;

import android.view.View;

import com.valbelix.xueba.entity.Todo;

class TodoListCheckListener implements View.OnClickListener {
    final com.valbelix.xueba.ui.study.TodoActivity.TodoListAdapter adapter;
    final Todo todo;

    TodoListCheckListener(com.valbelix.xueba.ui.study.TodoActivity.TodoListAdapter adapter, Todo todo) {
        super();
        this.adapter = adapter;
        this.todo = todo;
    }

    @Override
    public void onClick(View view) {
        adapter.activity.updateChecked(todo);
        adapter.refresh();
    }
}
