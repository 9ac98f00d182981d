package com.valbelix.xueba.ui.study;

import android.view.View;

import com.valbelix.xueba.entity.Todo;

class TodoListCheckListener implements View.OnClickListener {
    final com.valbelix.xueba.ui.study.TodoActivity.TodoListAdapter adapter;
    final Todo todo;

    TodoListCheckListener(com.valbelix.xueba.ui.study.TodoActivity.TodoListAdapter todolistadapter, Todo todo1) {
        super();
        adapter = todolistadapter;
        todo = todo1;
    }

    @Override
    public void onClick(View view) {
        adapter.activity.updateChecked(todo);
        adapter.refresh();
    }
}
