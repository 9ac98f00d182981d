/*
 * Sets adapter.clickLocked and sends message 0 to adapter.handler 100 ms later; handleMessage then
 * clears the flag, so sub-comment row taps are ignored only within that window.
 */
package com.valbelix.xueba.adapter;

import android.view.View;

/**
 * Lock clicks and schedule a reset message
 */
class ReplyClickGuard implements View.OnClickListener {
	final CommentAdapter adapter;

	ReplyClickGuard(CommentAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		adapter.clickLocked = true;
		adapter.handler.sendEmptyMessageDelayed(0, 100);
	}
}
