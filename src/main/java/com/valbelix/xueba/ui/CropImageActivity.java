/*
 * Lets the user crop the image named by the intent's data URI and returns the path of the saved
 * JPEG. onCreate reads the aspect, output size and compression extras. It turns the URI into a
 * file path, decodes a downsampled bitmap, shows it in the CropImageView and starts a progress
 * task with CropProgressCallback. cropAndSave copies the highlighted area, fits and centre-cuts it
 * to outputX by outputY when both are set, and writes it to crop_image in the storage directory.
 * It then sets RESULT_OK with a "path" extra.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.util.BitmapLoader;
import com.valbelix.xueba.util.ProgressHelper;
import com.valbelix.xueba.view.cropimage.CropHighlight;
import com.valbelix.xueba.view.cropimage.CropImageView;

import java.io.FileOutputStream;

/**
 * 裁剪图片
 */
public class CropImageActivity extends MonitoredActivity {

	final Handler handler = new Handler();
	
	public boolean busy;
	
	/**
	 * cropAndSave sets this before it works and never clears it, so any later call does nothing.
	 */
	public boolean cropping;
	
	boolean finished = false;
	
	int aspectX;
	
	int aspectY;
	
	int outputX;
	
	int outputY;
	
	int compressQuality = 100;
	
	CropImageView cropImageView;
	
	Bitmap sourceBitmap;

	/**
	 * cropAndSave does nothing while this is null.
	 */
	public CropHighlight cropView;
	
	/**
	 * A static reference to the running crop screen; onDestroy clears it only if it still points
	 * to this instance, so a newer instance is not lost.
	 */
	public static Context instance;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.croper_activity);
		cropImageView = (CropImageView) findViewById(R.id.cropimage);
		
		instance = this;
		
		Intent sourceIntent = getIntent();
		Bundle extras = sourceIntent.getExtras();
		if (extras != null) {
			aspectX = extras.getInt("aspectX");
			aspectY = extras.getInt("aspectY");
			outputX = extras.getInt("outputX");
			outputY = extras.getInt("outputY");
			// Missing sizes read as 0, and an output of 0 on either side skips the scaling step;
			// compression defaults to 100.
			compressQuality = extras.getInt("compress", 100);
		}
		
		// 加载图片
		Uri uri = sourceIntent.getData();
		String path;
		if(uri.toString().toLowerCase().startsWith("file://")) {
			path = uri.getPath();
		} else {
			Cursor cursor = getContentResolver().query(uri, new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null);
	        if(cursor != null){
	            try {
	                path = cursor.moveToFirst() ? cursor.getString(0) : null;
	            } finally {
	                cursor.close();
	            }
	        } else {
	        	path = null;
	        }
		}
		
		// 解码图片
		try {
			// Decoding is first bounded by 800 by 480. Any Throwable, including OutOfMemoryError,
			// retries at 400 by 240; if that also fails the bitmap is null and the screen
			// finishes.
			sourceBitmap = BitmapLoader.decodeSampled(path, 800, 480);
		} catch (Throwable e) {
			try {
				sourceBitmap = BitmapLoader.decodeSampled(path, 400, 240);
			} catch (Throwable e2) {
				sourceBitmap = null;
			}
		}
		
		if (sourceBitmap == null) {
			finish();
			return;
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		findViewById(R.id.ok_btn).setOnClickListener(new CropConfirmListener(this));
		findViewById(R.id.cancel_btn).setOnClickListener(new CropCancelListener(this));

		// The flag is saved before the hint is shown, so the crop hint appears once per
		// installation.
		if(!PreferenceHelper.getInstance(this).getBoolean("crop_hint", false)) {
			PreferenceHelper.getInstance(this).putBoolean("crop_hint", true);
			ToastHelper.showToast(this, R.string.dailog_crop_hint);
		}
		
		// Skips the view and progress setup if finish was already requested.
		if (!isFinishing())  {
			cropImageView.setBitmap(sourceBitmap, true);
			ProgressHelper.showProgress(this, "Please waiting...", new CropProgressCallback(this), handler);
		}
	}
	
	// 裁剪选中区域，按输出尺寸缩放后保存并返回路径
	static void cropAndSave(CropImageActivity activity) {
		Matrix matrix = null;
		if (activity.cropView != null && !activity.cropping) {
			activity.cropping = true;
			CropHighlight highlightView = activity.cropView;
			// The float crop rectangle is truncated to whole pixels of the source bitmap.
			Rect srcRect = new Rect((int) highlightView.cropRect.left, (int) highlightView.cropRect.top,
					(int) highlightView.cropRect.right, (int) highlightView.cropRect.bottom);
			int width = srcRect.width();
			int height = srcRect.height();
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Rect dstRect = new Rect(0, 0, width, height);
			canvas.drawBitmap(activity.sourceBitmap, srcRect, dstRect, null);
			// The view is cleared before the source is recycled so it never draws a recycled
			// bitmap.
			activity.cropImageView.clear();
			activity.sourceBitmap.recycle();
			
			// 按输出尺寸缩放并居中截取
			if (activity.outputX != 0 && activity.outputY != 0) {
				Matrix scaleMatrix = new Matrix();
				int outputX = activity.outputX;
				int outputY = activity.outputY;
				bitmap.getWidth();
				bitmap.getHeight();
				float bitmapWidth = bitmap.getWidth();
				float bitmapHeight = bitmap.getHeight();
				// If the crop is wider than the target ratio, it is scaled to the target height
				// and its width overflows; otherwise it is scaled to the width. Example: a 400×200
				// crop with output 100×100 has ratio 2 against 1, scales by 0.5 to 200×100, and
				// the cut starts at x 50.
				if (bitmapWidth / bitmapHeight > (float) outputX / outputY) {
					float scale = outputY / bitmapHeight;
					// Scales from 0.9 to 1.0 are skipped, so the image keeps its size. It is then
					// still at least as large as the output on both sides, and the centred cut
					// below fits.
					if (scale < 0.9F || scale > 1.0F) {
						scaleMatrix.setScale(scale, scale);
						matrix = scaleMatrix;
					}
				} else {
					float scale = outputX / bitmapWidth;
					if (scale < 0.9F || scale > 1.0F) {
						scaleMatrix.setScale(scale, scale);
						matrix = scaleMatrix;
					}
				}
				Bitmap scaledBitmap;
				if (matrix != null) {
					scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				} else {
					scaledBitmap = bitmap;
				}
				if (scaledBitmap != bitmap) {
					bitmap.recycle();
				}
				// Half of each overflow is trimmed from each side, which centres the cut.
				int offsetX = Math.max(0, scaledBitmap.getWidth() - outputX);
				int offsetY = Math.max(0, scaledBitmap.getHeight() - outputY);
				bitmap = Bitmap.createBitmap(scaledBitmap, offsetX / 2, offsetY / 2, outputX, outputY);
				if (bitmap != scaledBitmap) {
					scaledBitmap.recycle();
				}
			}
			
			// The result replaces the source in the view and the crop highlights are removed.
			activity.cropImageView.setBitmap(bitmap, true);
			activity.cropImageView.center(true, true);
			activity.cropImageView.cropHighlights.clear();
			
			// 保存图片
			try {
				// If storage is unavailable or no directory is returned, no result is set and the
				// screen stays open.
				if (FileUtils.isStorageAvailable(activity)) {
					String dir = FileConfig.getStorageDir();
					if (dir != null) {
						String path = dir + "crop_image";
						FileUtils.prepareFile(path);
						FileOutputStream stream = new FileOutputStream(path);
						try {
							// Written as JPEG at the requested quality; the stream is closed even
							// if compressing throws.
							bitmap.compress(Bitmap.CompressFormat.JPEG, activity.compressQuality, stream);
						} finally {
							stream.close();
						}
						Intent intent = new Intent();
						intent.putExtra("path", path);
						activity.setResult(RESULT_OK, intent);
						activity.finish();
					}
				}
			} catch (Exception e) {
				// Any error while saving shows a toast and finishes without RESULT_OK.
				ToastHelper.showToast(activity, "保存图片出错");
				activity.finish();
			}
		}
	}
	
	Runnable cropRunnable = new CropRunnable(this);

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only clears the static reference when it still points to this activity.
		if (instance == this) {
			instance = null;
		}
	}

}
