package com.valbelix.xueba.view.cropimage;

import java.util.concurrent.CountDownLatch;

/**
 * Background part of setting up the crop screen: once the bitmap is shown (and centred) on the UI
 * thread, the activity's load runnable places the crop rectangle.
 */
class CropSetupJob implements Runnable {
	private final CropImageActivity activity;

	CropSetupJob(CropImageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final CountDownLatch latch = new CountDownLatch(1);
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				if (activity.cropImageView.getScale() == 1F) {
					activity.cropImageView.center(true, true);
				}
				latch.countDown();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		activity.loadRunnable.run();
	}
}
