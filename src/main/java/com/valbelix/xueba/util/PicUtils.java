/*
 * Decodes images from content URIs with downsampling, measures their bounds, renders views and
 * text into ARGB_8888 bitmaps, and stacks or scales bitmaps. Decoding takes two passes. A
 * bounds-only decode fills BitmapFactory.Options, calculateInSampleSize turns those dimensions
 * into an inSampleSize, and a second stream decodes the pixels with it. canDecodeImage reuses that
 * path as a probe. The view and text renderers each allocate a new bitmap, sized from the view or
 * the measured text, and draw onto it through a Canvas; no state is shared between methods.
 */
package com.valbelix.xueba.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;

import java.io.File;
import java.io.InputStream;

public class PicUtils {
	/**
	 * Plain holder for pixel dimensions read by a bounds-only decode; both fields stay 0 until
	 * they are filled.
	 */
	public static class ImageSize {
		public int height;
		public int width;
	}
	
	/**
	 * 获取图片的实际尺寸
	 * @param context
	 * @param imageUri
	 * @return ImageSize
	 */
	public static ImageSize getImageSize(Context context, Uri imageUri) {
		// Stays null if opening or decoding the stream throws, so callers get null rather than a
		// half-filled size.
		ImageSize imageSize = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeStream allocates no pixels and only fills outWidth
		// and outHeight.
		options.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(imageUri);// 将内容提供者的uri资源文件流传递给解析方法
			BitmapFactory.decodeStream(is, null, options);// 不去加载图片,获取尺寸和类型等信息
			imageSize = new ImageSize();
			imageSize.height = options.outHeight;
			imageSize.width = options.outWidth;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ToastHelper.closeQuietly(is);
		}
		return imageSize;
	}

	/**
	 * 计算出inSampleSize属性的值
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * 
	 * @return sample size
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options,
			final int reqWidth, final int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// No downsampling unless at least one side exceeds the requested size.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);
			// Each ratio is rounded to the nearest integer and the smaller one is kept. Example:
			// 4000x3000 against a 1000x1000 request gives width ratio 4 and height ratio 3, so 3
			// is chosen.
			inSampleSize = halfHeight < widthRatio ? halfHeight : widthRatio;
		}
		// Rounding can give 0. Example: height 1400 against a request of 1000 gives 1, but width
		// 400 against 1000 gives round(0.4) = 0, so the minimum is 0 and is clamped up to 1.
		return inSampleSize < 1 ? 1 : inSampleSize;
	}

	/**
	 * 根据需求的宽和高以及图片的实际宽和高计算采样比例
	 * 
	 * @param context
	 * @param imageUri
	 * @param reqWidth
	 * @param reqHeight
	 * @param keepOrientation
	 * @return
	 */
	public static Bitmap decodeSampledBitmap(Context context, Uri imageUri,
			int reqWidth, int reqHeight, boolean keepOrientation) {
		InputStream is1 = null, is2 = null;
		Bitmap bitmap = null;
		if (imageUri != null) {
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();

				// Non-positive requested dimensions mean full resolution, so the bounds pass is
				// skipped and is1 stays null.
				if (reqWidth <= 0 || reqHeight <= 0) {
					options.inSampleSize = 1;
				} else {
					options.inJustDecodeBounds = true;
					is1 = context.getContentResolver().openInputStream(imageUri);
					BitmapFactory.decodeStream(is1, null, options);
					if (keepOrientation) {
						// True when the requested box and the image differ in orientation (one
						// landscape, one portrait); width and height are then swapped before the
						// sample size is computed. Example: requesting 800x480 for a 1000x2000
						// image swaps the request to 480x800, which gives ratios 2 (1000/480) and
						// 3 (2000/800 rounds up from 2.5), so 2 is used.
						boolean orientationOption = ((reqWidth > reqHeight) ^ (options.outWidth > options.outHeight));
						if (orientationOption) {
							options.inSampleSize = calculateInSampleSize(options,
									reqHeight, reqWidth);
						} else {
							options.inSampleSize = calculateInSampleSize(options,
									reqWidth, reqHeight);
						}
					} else {
						options.inSampleSize = calculateInSampleSize(options,
								reqWidth, reqHeight);
					}
				}
				// Must be cleared before the second pass, or decodeStream would again fill only
				// the bounds and return no pixels.
				options.inJustDecodeBounds = false;

				// A fresh stream is opened because the bounds pass has already consumed is1.
				is2 = context.getContentResolver().openInputStream(imageUri);
				bitmap = BitmapFactory.decodeStream(is2, null, options);
			} catch (Throwable e) {
				// decoding failed (e.g. out of memory); null is returned
			} finally {
				ToastHelper.closeQuietly(is1);
				ToastHelper.closeQuietly(is2);
			}
		}
		return bitmap;
	}

	/**
	 * 判断图片能否被正确解析
	 * @param context
	 * @param imageUri
	 * @return flag of can decode or not
	 */
	public static boolean canDecodeImage(Context context, Uri imageUri) {
		// A 10x10 target makes the probe decode heavily downsampled, which keeps its memory cost
		// small.
		Bitmap result = decodeSampledBitmap(context, imageUri, 10, 10, false);
		return result != null;
	}
	
	/**
	 * 刷新多媒体(广播)
	 * @param context
	 * @param filePath
	 */
	public static void scanMediaFile(Context context, String filePath) {
		// A null or empty path does nothing.
		if (!TextUtils.isEmpty(filePath)) {
			// Broadcasts the file URI so the system media scanner indexes that file.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(filePath));
			intent.setData(uri);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * 获取scrollview的快照
	 * @param sv
	 * @param bgcolor
	 * @return bitmap
	 */
	public static Bitmap captureScrollView(ScrollView sv, int bgcolor) {
		int h = 0;
        Bitmap bit = null;
        // The bitmap height is the sum of the children's laid-out heights rather than the
        // ScrollView's visible height; both values are logged for comparison.
        for (int i = 0; i < sv.getChildCount(); i++) {
            h += sv.getChildAt(i).getHeight();
        }
        
        Logger.debug("PicUtils", "实际高度:" + h);
        Logger.debug("PicUtils", " 高度:" + sv.getHeight());
        try {
        	// A zero width or height, for example before layout, makes createBitmap throw; the
        	// catch then leaves null as the result.
        	bit = Bitmap.createBitmap(sv.getWidth(), h, Config.ARGB_8888);
            Canvas canvas = new Canvas(bit);
            // The background is filled first, so transparent parts of the content show bgcolor in
            // the snapshot.
            canvas.drawColor(bgcolor);
            sv.draw(canvas);
		} catch (Exception e) {
			// bitmap creation failed
			System.gc();
		}
        return bit;
	}
	
	/**
	 * Snapshots only the view's current width and height and paints no background, so transparent
	 * pixels stay transparent. Returns null if the bitmap cannot be created, e.g. when the size is
	 * 0.
	 */
	public static Bitmap captureView(View view) {
		int h = view.getHeight();
		Bitmap bit = null;
		try {
			bit = Bitmap.createBitmap(view.getWidth(), h, Config.ARGB_8888);
			Canvas canvas = new Canvas(bit);
			view.draw(canvas);
		} catch (Exception e) {
			// bitmap creation failed
			System.gc();
		}
		return bit;
	}
	
	/**
	 * 上下拼接位图
	 * @param top
	 * @param bottom
	 * @return combinated bitmap
	 */
	public static Bitmap concatBitmaps(Bitmap top, Bitmap bottom) {
		int h = top.getHeight() + bottom.getHeight();
		// The result is as wide as the wider input, so the narrower one leaves a transparent strip
		// on its right. Example: 300x100 on top of 200x50 gives 300x150, with the bottom drawn at
		// y=100.
		int w = Math.max(top.getWidth(), bottom.getWidth());
		
		Bitmap bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		
		Canvas c = new Canvas(bitmap);
		c.drawBitmap(top, 0, 0, null);
		c.drawBitmap(bottom, 0, top.getHeight(), null);
		
		return bitmap;
	}
	
	/**
	 * 按原比例缩放bitmap
	 * @param bitmap
	 * @param scale
	 * @return bitmap after scale
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		// Equal factors keep the aspect ratio. Example: 0.2 turns 500x300 into 100x60. The true
		// flag turns on filtering while scaling.
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}
	
	/**
	 * 生成文字位图
	 * @param context
	 * @param text
	 * @param textSize
	 * @param color
	 * @param backgroundResId
	 * @return Bitmap
	 */
	public static Bitmap createTextBitmap(Context context, String text, float textSize, int color, int backgroundResId) {
		Paint paint = new Paint(); //"画笔"  
        paint.setAntiAlias(true);  
        paint.setColor(color);  
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        
        // Width is the measured text plus 4dp of padding, converted to pixels by
        // ToastHelper.dip2px.
        int width = (int) paint.measureText(text) + ToastHelper.dip2px(context, 4.0F);
        FontMetrics metrics = paint.getFontMetrics();
        // Height runs from the font's top (negative, above the baseline) down to its descent.
        // Example: top -20 and descent 5 give 25 px.
        int height = (int) Math.ceil(metrics.descent - metrics.top);
        
        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Resource ids are positive, so 0 or less means no background; a background drawable is
        // stretched over the whole bitmap.
        if (backgroundResId > 0) {
        	Drawable drawable = context.getResources().getDrawable(backgroundResId);
        	if (drawable != null) {
        		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        		drawable.draw(canvas);
        	}
        }
        // With Align.CENTER, x is the middle of the text. The baseline is placed a third of the
        // text size below the vertical centre to approximate vertical centring.
        canvas.drawText(text, width / 2, height / 2 + textSize / 3, paint); 
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
		return bitmap;
	}
	
	/**
	 * 生成指定大小文字位图
	 * @param context
	 * @param text
	 * @param width
	 * @param height
	 * @param textSize
	 * @param color
	 * @param backgroundResId
	 * @return Bitmap
	 */
	public static Bitmap createSizedTextBitmap(Context context, String text, int width, int height, float textSize, int color, int backgroundResId) {
		Paint paint = new Paint(); //"画笔"  
        paint.setAntiAlias(true);  
        paint.setColor(color);  
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        
        // The size comes from the caller instead of being measured, so centred text wider than the
        // bitmap is cut off at both edges.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (backgroundResId > 0) {
        	Drawable drawable = context.getResources().getDrawable(backgroundResId);
        	if (drawable != null) {
        		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        		drawable.draw(canvas);
        	}
        }
        
        // Uses the same centring rule as createTextBitmap, applied to the given width and height.
        canvas.drawText(text, width / 2, height / 2 + textSize / 3, paint); 
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return bitmap;
	}
}
