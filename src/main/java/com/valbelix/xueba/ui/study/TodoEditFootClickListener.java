/*
 * Footer click handler for listView. It inverts the activity's showChecked through the adapter,
 * which also persists the new value and redraws.
 */
package com.valbelix.xueba.ui.study;

import android.view.View;

class TodoEditFootClickListener implements View.OnClickListener {
    final com.valbelix.xueba.ui.study.TodoActivity.TodoEditAdapter adapter;

    TodoEditFootClickListener(com.valbelix.xueba.ui.study.TodoActivity.TodoEditAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        adapter.setShowChecked(!adapter.activity.showChecked);
    }
}
