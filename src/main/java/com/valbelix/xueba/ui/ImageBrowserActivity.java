/*
 * Shows one image, named by the "extra_url_large" extra, at full screen width. The image is
 * decoded from the image loader's cached file and scaled with a matrix. It is centred vertically,
 * and the same geometry is given to ImageTouchListener. The bitmap is recycled in onDestroy, and
 * Back finishes through ToastHelper.finishWithTransition.
 */
package com.valbelix.xueba.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.R;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.ImageTouchListener;

public class ImageBrowserActivity extends BaseActivity {
	private int screenWidth;
	private int screenHeight;

	private ImageView imageView = null;
	private Matrix matrix = null;

	private Bitmap bitmap = null;
	private ImageTouchListener touchListener;
	private String imageUrl;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		this.screenHeight = ToastHelper.getScreenWidth(this);
		this.screenWidth = ToastHelper.getScreenHeight(this);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_browser);
		imageUrl = getIntent().getStringExtra("extra_url_large");
		this.screenWidth = ToastHelper.getScreenWidth(this);
		this.screenHeight = ToastHelper.getScreenHeight(this);

		imageView = (ImageView) findViewById(R.id.logo);
		// Nothing is drawn without a URL, without a network connection, or when the image is not
		// in the image loader's disk cache.
		if (imageUrl != null && NetworkUtils.isNetworkAvailable(this)) {
			String cachedPath = ImageLoaderUtil.getCachedFilePath(this, imageUrl);
			bitmap = cachedPath != null ? BitmapFactory.decodeFile(cachedPath) : null;
			if (bitmap != null) {
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();

				// 获取图片缩放比例
				float scale = (float) screenWidth
						/ (float) bitmapWidth;
				matrix = imageView.getImageMatrix();
				matrix.reset();
				matrix.postScale(scale, scale);

				// The offset centres the scaled height. For example, (1920 - 800 * 2) / 2 = 160.
				// An image taller than the screen gives a negative offset, which shifts it up so
				// that its middle is visible.
				int yoffset = (screenHeight - (int) (bitmapHeight * scale)) / 2;
				matrix.postTranslate(0, yoffset);
				imageView.setImageMatrix(matrix);

				imageView.setImageBitmap(bitmap);
				// The touch listener is only attached when SDK_INT is above DONUT.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
					touchListener = new ImageTouchListener();
					// The listener receives the same offset and scale as the matrix above, so its
					// gestures start from the image as it is first drawn.
					touchListener.setImageInfo(yoffset, screenWidth,
							screenHeight, bitmapWidth, bitmapHeight,
							scale);
					imageView.setOnTouchListener(touchListener);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // The bitmap is only recycled if it was decoded and has not already been recycled.
	    if(bitmap != null && !bitmap.isRecycled()){
	    	bitmap.recycle();
	    }
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			ToastHelper.finishWithTransition(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
