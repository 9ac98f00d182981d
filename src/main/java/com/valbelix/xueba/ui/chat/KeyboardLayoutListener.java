/*
 * Layout listener for the chat screen that scrolls the message list to its last item whenever the
 * root view's visible area shrinks.
 */
package com.valbelix.xueba.ui.chat;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ChatActivity activity;

    KeyboardLayoutListener(ChatActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        this.activity.rootView.getGlobalVisibleRect(rect);
        // The first layout records the visible bottom as a baseline, with Integer.MIN_VALUE
        // meaning unset. Later layouts compare against it: with a baseline of 1800 and a bottom of
        // 1100, the list scrolls to the end.
        if (this.activity.initialBottom == Integer.MIN_VALUE) {
            this.activity.initialBottom = rect.bottom;
            return;
        }
        // 可见区域变小时滚动到最后一条
        if (rect.bottom < this.activity.initialBottom) {
            this.activity.listView.setSelection(this.activity.listView.getCount() - 1);
        }
    }
}
