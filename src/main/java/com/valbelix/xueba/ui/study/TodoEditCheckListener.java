package com.valbelix.xueba.ui.study;

import android.view.View;

import com.valbelix.xueba.entity.Todo;

class TodoEditCheckListener implements View.OnClickListener {
    final com.valbelix.xueba.ui.study.TodoActivity.TodoEditAdapter adapter;
    final Todo todo;

    TodoEditCheckListener(com.valbelix.xueba.ui.study.TodoActivity.TodoEditAdapter adapter, Todo todo) {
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
