package com.valbelix.xueba.view.cropimage;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Places the crop rectangle on the UI thread: four fifths of the bitmap's shorter side, in the
 * aspect ratio asked for (when both aspect extras are positive), centred, and focused so that it
 * can be saved at once.
 */
class CropLoadRunnable implements Runnable {
	private final CropImageActivity activity;

	CropLoadRunnable(CropImageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing() || activity.bitmap == null) {
					return;
				}
				CropImageView view = activity.cropImageView;
				view.cropHighlights.clear();
				makeDefault(view);
				activity.multiSelect = false;
				view.invalidate();
				if (view.cropHighlights.size() == 1) {
					activity.cropHighlight = (CropHighlight) view.cropHighlights.get(0);
					activity.cropHighlight.setFocus(true);
				}
			}
		});
	}

	private void makeDefault(CropImageView view) {
		CropHighlight highlight = new CropHighlight(view);
		int width = activity.bitmap.getWidth();
		int height = activity.bitmap.getHeight();
		Rect imageRect = new Rect(0, 0, width, height);

		int cropWidth = Math.min(width, height) * 4 / 5;
		int cropHeight = cropWidth;
		boolean fixedAspect = activity.aspectX > 0 && activity.aspectY > 0;
		if (fixedAspect) {
			if (activity.aspectX > activity.aspectY) {
				cropHeight = cropWidth * activity.aspectY / activity.aspectX;
			} else {
				cropWidth = cropHeight * activity.aspectX / activity.aspectY;
			}
		}
		int x = (width - cropWidth) / 2;
		int y = (height - cropHeight) / 2;
		RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
		highlight.setup(view.getImageMatrix(), imageRect, cropRect, fixedAspect);
		view.addHighlight(highlight);
	}
}
