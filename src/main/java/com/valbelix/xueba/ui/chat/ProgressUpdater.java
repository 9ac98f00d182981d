/*
 * Posted to the UI thread by SendCallback2.onProgress, it writes the upload percentage, such as
 * "42%", into the holder's progress text.
 */
package com.valbelix.xueba.ui.chat;

import com.valbelix.lib.util.Logger;

class ProgressUpdater implements Runnable {
	final SendCallback2 parent;
	final int progress;

	ProgressUpdater(SendCallback2 parent, int progress) {
		this.parent = parent;
		this.progress = progress;
	}

	@Override
	public void run() {
		Logger.debug("progress=" + progress);
		parent.holder.progressText.setText(progress + "%");
	}
}
