/*
 * Lets the user rotate and crop an image, then saves the result and returns its path. onCreate
 * decodes the source image, reads the crop options from the intent extras and caches the bitmap.
 * loadCropImage then hands the view to CropSetupJob under a progress indicator. The buttons
 * rotate, cancel or save. CropImageView reads the saving and multiSelect flags through the static
 * instance. saveCrop draws the selected highlight's rectangle into a new bitmap, scales it if
 * asked, and writes it out.
 */
package com.valbelix.xueba.view.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.config.BitmapCache;
import com.valbelix.xueba.util.BitmapUtils;
import com.valbelix.xueba.util.PicUtils;

import java.io.File;

public class CropImageActivity extends CropImageBaseActivity {
	final Handler handler = new Handler();
	
	public CropHighlight cropHighlight;
	public CropHighlight cropHelper;
	public boolean multiSelect;
	public boolean saving;
	Bitmap bitmap;
	Uri sourceUri;
	int aspectX, aspectY;
	CropImageView cropImageView;

	private int outputX = 0;
	private int outputY = 0;
	private int compressQuality = 100;
	private String outPath = null;

	/**
	 * Set in onCreate and read by CropImageView.onTouchEvent, so the view expects this activity to
	 * be alive while it takes touches.
	 */
	public static Context instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_cropimage);

		cropImageView = (CropImageView) findViewById(R.id.imageview);
		try {
			if (Build.VERSION.SDK_INT >= 11)
				cropImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
		}

		Intent intent = getIntent();
		sourceUri = intent.getData();
		// If the image cannot be decoded, the activity closes at once and no extras are read.
		bitmap = PicUtils.decodeSampledBitmap(this, sourceUri, 480, 800, true);
		if (bitmap == null) {
			ToastHelper.show(CropImageActivity.this, "打开图片失败");
			finish();
		} else {
			// 初始化传递参数
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Missing extras default to -1, and output scaling happens only when both outputX
				// and outputY are positive. If there are no extras at all, the field defaults
				// stay: outputs of 0 and compress 100.
				aspectX = extras.getInt("extra_aspect_x", -1);
				aspectY = extras.getInt("extra_aspect_y", -1);
				outputX = extras.getInt("extra_output_x", -1);
				outputY = extras.getInt("extra_output_y", -1);
				compressQuality = extras.getInt("extra_compress", 100);
				outPath = extras.getString("extra_out_path");
			}
			BitmapCache.getInstance().put(sourceUri.toString(), bitmap);

			// 显示提示框信息
			if (!PreferenceHelper.getInstance(this).getBoolean("crop_hint", false)) {
				PreferenceHelper.getInstance(this).putBoolean("crop_hint", true);
				ToastHelper.show(CropImageActivity.this, R.string.cropimage_hint);
			}
			loadCropImage();
		}
	}

	@Override
	protected void onDestroy() {
		// The static is cleared only if it still points here, so a newer instance's reference
		// survives the late destroy of an older one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public void onClickCancel(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onClickLeft(View view) {
		rotateImage(-90);
	}

	public void onClickRight(View view) {
		rotateImage(90);
	}

	public void onClickSave(View view) {
		saveCrop();
	}

	Runnable loadRunnable = new CropLoadRunnable(this);

	/**
	 * 初始化裁剪框
	 */
	private void loadCropImage() {
		// Skipped when the activity is finishing, for example after a failed decode.
		if (!isFinishing()) {
			cropImageView.setBitmap(bitmap, true);
			CropImageUtils.runWithProgress(CropImageActivity.this, null, "Please waiting...", new CropSetupJob(CropImageActivity.this), handler);
		}
	}

	/**
	 * 旋转图片
	 */
	private void rotateImage(int rotate) {
		Matrix matrix = new Matrix();
		matrix.setRotate(rotate);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		try {
			// On out-of-memory, the rotation is retried at half size. A 1000x600 image turned by
			// 90 degrees would give 600x1000, and the retry gives 300x500. The new bitmap replaces
			// the cached one, and the crop setup runs again.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		} catch (OutOfMemoryError e) {
			matrix.postScale(0.5f, 0.5f);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		}
		BitmapCache.getInstance().put(sourceUri.toString(), bitmap);
		loadCropImage();
	}

	/**
	 * 保存裁剪效果
	 */
	private void saveCrop() {
		if (cropHighlight == null) {
			return;
		}

		// The saving flag blocks a second save while one is running. It also makes CropImageView
		// ignore touches, and it is cleared again only when the save fails.
		if (saving) {
			return;
		}

		saving = true;

		Rect r = cropHighlight.getCropRect();
		int width = r.width();
		int height = r.height();

		// The crop rectangle's pixels are copied 1:1 into a new ARGB_8888 bitmap the size of the
		// rectangle. Scaling to outputX by outputY happens afterwards.
		Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		BitmapCache.getInstance().put(sourceUri.toString() + "_crop", bitmap);
		Canvas canvas = new Canvas(croppedImage);
		Rect dstRect = new Rect(0, 0, width, height);
		canvas.drawBitmap(bitmap, r, dstRect, null);

		cropImageView.clear();

		if (outputX > 0 && outputY > 0) {
			croppedImage = CropImageUtils.scaleBitmap(new Matrix(), croppedImage, outputX, outputY, true, true);
		}
		
		// The view switches to showing the cropped result, with the highlights removed, before the
		// file is written.
		cropImageView.setBitmap(croppedImage, true);
		cropImageView.center(true, true);
		cropImageView.cropHighlights.clear();
		
		if (saveBitmap(croppedImage)) {
			Intent intent = new Intent();
			// The result carries the path actually used, including the default one chosen in
			// saveBitmap.
			intent.putExtra("extra_out_path", outPath);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			ToastHelper.show(CropImageActivity.this, "无法保存图片");
			saving = false;
		}
	}

	public boolean saveBitmap(Bitmap bitmap) {
		try {
			// With no path given, the file goes to "crop_image" in the external image cache
			// directory, or in the app cache directory when external storage is unavailable. The
			// chosen path is kept in outPath for later saves.
			if (TextUtils.isEmpty(outPath)) {
				File file;
				if (FileUtils.isExternalStorageAvailable()) {
					file = FileConfig.getImageCacheDir();
				} else {
					file = getCacheDir();
				}
				if (file == null) {
					return false;
				}
				outPath = new File(file, "crop_image").getAbsolutePath();
			}
			if (!FileUtils.prepareFile(outPath)) {
				return false;
			}
			if (!BitmapUtils.saveBitmapAsPng(bitmap, outPath, compressQuality)) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
