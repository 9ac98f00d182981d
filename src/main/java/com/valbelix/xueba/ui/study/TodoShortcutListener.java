package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ShortcutUtils;

class TodoShortcutListener implements DialogUtils.ConfirmListener {
    final TodoActivity activity;

    TodoShortcutListener(TodoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCancel() {
    }

    /**
     * The shortcut is added only on confirm. The prompt flag is already stored, so declining is
     * final.
     */
    @Override
    public void onConfirm() {
        ShortcutUtils.addTodoShortcut(activity);
    }
}
