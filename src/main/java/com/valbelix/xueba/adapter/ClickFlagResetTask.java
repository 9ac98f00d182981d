/*
 * When run, clears CommentAdapter.clickSuppressed; suppressNextClick posts it 500 ms after setting
 * the flag, which bounds how long a suppression lasts.
 */
package com.valbelix.xueba.adapter;

/**
 * Reset suppress click flag delay
 */

class ClickFlagResetTask implements Runnable {
	final CommentAdapter adapter;

	ClickFlagResetTask(CommentAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {
		adapter.clickSuppressed = false;
	}
}
