package com.valbelix.xueba.view.cropimage;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;

/**
 * Helpers of the crop screen: a background job behind a progress dialog, and scaling of the
 * cropped bitmap to the requested output size.
 */
public class CropImageUtils {

	private CropImageUtils() {
	}

	/**
	 * Runs job on a new thread while a progress dialog shows; the dialog is dismissed through
	 * handler when the job ends. The dialog hides while the activity is stopped and goes away with
	 * it.
	 */
	public static void runWithProgress(CropImageBaseActivity activity, String title, String message,
			Runnable job, Handler handler) {
		ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		new Thread(new BackgroundJob(activity, job, dialog, handler)).start();
	}

	private static class BackgroundJob extends CropImageBaseActivity.LifecycleAdapter implements Runnable {
		private final CropImageBaseActivity activity;
		private final ProgressDialog dialog;
		private final Runnable job;
		private final Handler handler;
		private final Runnable cleanup = new Runnable() {
			@Override
			public void run() {
				activity.removeLifecycleListener(BackgroundJob.this);
				if (dialog.getWindow() != null) {
					dialog.dismiss();
				}
			}
		};

		BackgroundJob(CropImageBaseActivity activity, Runnable job, ProgressDialog dialog, Handler handler) {
			this.activity = activity;
			this.dialog = dialog;
			this.job = job;
			this.handler = handler;
			activity.addLifecycleListener(this);
		}

		@Override
		public void run() {
			try {
				job.run();
			} finally {
				handler.post(cleanup);
			}
		}

		@Override
		public void onActivityDestroy(CropImageBaseActivity activity) {
			// the job may still run; the dialog goes now
			cleanup.run();
			handler.removeCallbacks(cleanup);
		}

		@Override
		public void onActivityStop(CropImageBaseActivity activity) {
			dialog.hide();
		}

		@Override
		public void onActivityStart(CropImageBaseActivity activity) {
			dialog.show();
		}
	}

	/**
	 * Scales source to cover targetWidth x targetHeight and cuts out the centre at exactly that
	 * size. A source smaller than the target is enlarged only with scaleUp; otherwise it is
	 * centred on a transparent target. Scale factors from 0.9 to 1 are skipped. With recycle the
	 * source is recycled when a new bitmap was made.
	 */
	public static Bitmap scaleBitmap(Matrix scaler, Bitmap source, int targetWidth, int targetHeight,
			boolean scaleUp, boolean recycle) {
		int deltaX = source.getWidth() - targetWidth;
		int deltaY = source.getHeight() - targetHeight;
		if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
			// the source is smaller than the target and may not be enlarged: centre it
			Bitmap b2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b2);
			int deltaXHalf = Math.max(0, deltaX / 2);
			int deltaYHalf = Math.max(0, deltaY / 2);
			Rect src = new Rect(deltaXHalf, deltaYHalf, deltaXHalf + Math.min(targetWidth, source.getWidth()),
					deltaYHalf + Math.min(targetHeight, source.getHeight()));
			int dstX = (targetWidth - src.width()) / 2;
			int dstY = (targetHeight - src.height()) / 2;
			Rect dst = new Rect(dstX, dstY, targetWidth - dstX, targetHeight - dstY);
			c.drawBitmap(source, src, dst, null);
			if (recycle) {
				source.recycle();
			}
			return b2;
		}
		float bitmapWidthF = source.getWidth();
		float bitmapHeightF = source.getHeight();
		float bitmapAspect = bitmapWidthF / bitmapHeightF;
		float viewAspect = (float) targetWidth / targetHeight;

		float scale = bitmapAspect > viewAspect ? targetHeight / bitmapHeightF : targetWidth / bitmapWidthF;
		if (scale < .9F || scale > 1F) {
			scaler.setScale(scale, scale);
		} else {
			scaler = null;
		}

		Bitmap b1;
		if (scaler != null) {
			b1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
		} else {
			b1 = source;
		}
		if (recycle && b1 != source) {
			source.recycle();
		}

		int dx1 = Math.max(0, b1.getWidth() - targetWidth);
		int dy1 = Math.max(0, b1.getHeight() - targetHeight);
		Bitmap b2 = Bitmap.createBitmap(b1, dx1 / 2, dy1 / 2, Math.min(targetWidth, b1.getWidth()),
				Math.min(targetHeight, b1.getHeight()));
		if (b2 != b1 && (recycle || b1 != source)) {
			b1.recycle();
		}
		return b2;
	}
}
