package com.valbelix.xueba.ui.study;

import android.view.View;

import com.valbelix.xueba.R;

class TodoTitleClickListener implements View.OnClickListener {
    final TodoActivity activity;

    TodoTitleClickListener(TodoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (activity.mode) {
            case 1:
                activity.mode = 2;
                activity.titleView.rightButton.setImageResource(R.drawable.ic_menu_set);
                activity.listView.setVisibility(View.GONE);
                activity.todoListView.setVisibility(View.VISIBLE);
                activity.listAdapter.refresh();
                break;

            case 2:
                activity.mode = 1;
                activity.titleView.rightButton.setImageResource(R.drawable.ic_menu_edit);
                activity.listView.setVisibility(View.VISIBLE);
                activity.todoListView.setVisibility(View.GONE);
                activity.editAdapter.refresh();
                break;

            case 3:
                activity.addTodo();
                activity.mode = 1;
                break;
        }
    }
}
