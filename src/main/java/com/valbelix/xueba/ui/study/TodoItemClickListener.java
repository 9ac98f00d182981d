package com.valbelix.xueba.ui.study;

import android.view.View;

import com.valbelix.xueba.entity.Todo;

class TodoItemClickListener implements View.OnClickListener {
    final TodoActivity.TodoListAdapter adapter;
    final Todo todo;

    TodoItemClickListener(TodoActivity.TodoListAdapter adapter, Todo todo) {
        this.adapter = adapter;
        this.todo = todo;
    }

    @Override
    public void onClick(View view) {
        this.adapter.activity.confirmDelete(this.todo);
    }
}
