/*
 * Runnable that, when run, resets the view's click_span_tag entry to null, so a caller can post
 * the reset to happen later.
 */
package com.valbelix.xueba.ui.chat;

import android.view.View;

import com.valbelix.xueba.R;

class ClickSpanTagClearer implements Runnable {
    final ChatAdapter adapter;
    final View view;

    ClickSpanTagClearer(ChatAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public void run() {
        view.setTag(R.id.click_span_tag, null);
    }
}
