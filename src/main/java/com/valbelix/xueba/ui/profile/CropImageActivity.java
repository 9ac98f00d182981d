package com.valbelix.xueba.ui.profile;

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
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.util.BitmapUtils;
import com.valbelix.xueba.util.ImageDecoder;
import com.valbelix.xueba.view.cropimage.CropImageView;
import com.valbelix.xueba.view.cropimage.CropHighlight;

import java.io.FileOutputStream;
import java.util.Locale;

public class CropImageActivity extends CropImageBaseActivity {
	int aspectY;
	int aspectX;
	/**
	 * Static reference to the current activity, set in onCreate.
	 */
	public static Context instance;
	Bitmap sourceBitmap;
	boolean isLoading = false;
	CropImageView cropImageView;
	public CropHighlight cropOverlay;
	final Handler uiHandler = new Handler();
	public boolean isCropEnabled;
	private int outputX, outputY;
	/**
	 * Set by the first saveCroppedImage call and never reset, because every path inside that
	 * call's try block finishes the activity; repeated taps are ignored.
	 */
	public boolean isCropping;
	/**
	 * JPEG quality, which stays 100 unless the caller passes a compress extra.
	 */
	private int compressQuality = 100;

	Runnable pendingRunnable = new CropImageRunnable(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_cropimage);

		cropImageView = (CropImageView) findViewById(R.id.imageview);
		instance = this;
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras, the aspect and output sizes stay 0, and a zero output size later skips
		// the resize step.
		if (extras != null) {
			aspectX = extras.getInt("aspectX");
			aspectY = extras.getInt("aspectY");
			outputX = extras.getInt("outputX");
			outputY = extras.getInt("outputY");
			compressQuality = extras.getInt("compress", 100);
		}

		Uri uri = intent.getData();
		String uriString = uri.toString();
		String filePath = null;
		if (uriString.toLowerCase(Locale.US).startsWith("file://")) {
			filePath = uri.getPath();
		} else {
			Cursor cursor = getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					filePath = cursor.getString(0);
				}
				cursor.close();
			}
		}

		// retry with a smaller size if decoding at full size fails
		try {
			// The fallback asks for half of each dimension.
			sourceBitmap = ImageDecoder.decode(filePath, 800, 480);
		} catch (Exception e) {
			try {
				sourceBitmap = ImageDecoder.decode(filePath, 400, 240);
			} catch (Exception e2) {
				sourceBitmap = null;
			}
		}

		// The activity finishes with no result when nothing could be decoded.
		if (sourceBitmap == null) {
			finish();
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			findViewById(R.id.btn_cancel).setOnClickListener(
					new CancelClickListener(this));

			findViewById(R.id.btn_save).setOnClickListener(
					new SaveClickListener(this));

			// The hint toast shows only once: the flag is written before the toast, so later
			// launches skip it.
			boolean isHint = PreferenceHelper.getInstance(this).getBoolean("crop_hint", false);
			if (!isHint) {
				PreferenceHelper.getInstance(this).putBoolean("crop_hint", true);
				ToastHelper.showResToast(this, R.string.cropimage_hint);
			}
			setupCropView();
		}
	}

	private void setupCropView() {
		// Skips the view setup if the activity is already finishing.
		if (isFinishing()) {
			return;
		}
		cropImageView.setBitmap(sourceBitmap, true);
		BitmapUtils.startBackgroundJob(this, null, "Please waiting...", new CropProgressCallback(this), uiHandler);
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only when it still points at this activity, so an older
		// activity being destroyed does not wipe out a newer one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	final void saveCroppedImage() {
		// There is nothing to crop until cropOverlay is set, and isCropping blocks a second save.
		if (cropOverlay == null || isCropping) {
			return;
		}
		isCropping = true;
		Rect boundarieRect = cropOverlay.getCropRect();

		int rectwidth = boundarieRect.width();
		int rectheight = boundarieRect.height();
		// The output has the crop rectangle's exact size. For a 300×200 rectangle, that region of
		// sourceBitmap is drawn 1:1 into a 300×200 ARGB_8888 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(rectwidth, rectheight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect desRect = new Rect(0, 0, rectwidth, rectheight);
		canvas.drawBitmap(sourceBitmap, boundarieRect, desRect, null);

		// The view is cleared before sourceBitmap is recycled, so it no longer draws the freed
		// bitmap.
		cropImageView.clear();
		sourceBitmap.recycle();
		
		// Scaling happens only when both output sizes are non-zero; if either is zero, the crop
		// size is kept.
		if(outputX != 0 && outputY != 0){
			bitmap = BitmapUtils.transform(new Matrix(), bitmap, outputX , outputY, true, true);
		}

		cropImageView.setBitmap(bitmap, true);
		cropImageView.center(true, true);
		cropImageView.cropHighlights.clear();

		try{
			if (FileUtils.isAvailable(this)) {
				String path = FileConfig.getImageDir();
				if(path != null){
					// The file name is appended with no separator, so the final path depends on
					// how getImageDir's result ends.
					path = path + "crop_image";
					FileUtils.prepareFile(path);
					FileOutputStream outputStream = new FileOutputStream(path);
					bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, outputStream);
					outputStream.close();
					Intent intent = new Intent();
					intent.putExtra("path", path);
					// This is the only path that sets RESULT_OK and returns the path.
					setResult(RESULT_OK, intent);
					finish();
					return;
				}
			}
			// Without external storage or an image directory, a toast shows and the activity
			// closes without RESULT_OK.
			ToastHelper.showToast(this, "保存图片出错");
			finish();
		}catch(Exception e){
			ToastHelper.showToast(this, "保存图片出错");
			finish();
		}
	}
}
