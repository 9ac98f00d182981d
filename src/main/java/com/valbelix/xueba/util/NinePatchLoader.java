/*
 * Loads an image file from a path into a Drawable, decoding it with density scaling. When the
 * decoded bitmap carries a nine-patch chunk, it builds a NinePatchDrawable whose padding is parsed
 * from that chunk; otherwise it builds a plain BitmapDrawable. readPadding reads the chunk in a
 * fixed field order, uses validateDivisionCount to reject bad division counts and uses
 * readPatchArray to fill each int array.
 */
package com.valbelix.xueba.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchLoader {

	/**
	 * Returns null for an empty path, and also when opening, decoding or chunk parsing throws,
	 * because every exception is caught and printed here.
	 */
	public static Drawable loadNinePatch(Context context, String path) {
		Drawable drawable = null;
		if (!TextUtils.isEmpty(path)) {
			FileInputStream is = null;
			try {
				is =  new FileInputStream(path);
				BitmapFactory.decodeResource(context.getResources(), R.drawable.alarm_getup_gentle);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
				// Treats the source as 320 dpi so the decoder scales it to the screen density; a
				// 100px image on a 480 dpi screen decodes to 150px.
				opt.inDensity = 320;
				Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
				byte[] chunk = bmp.getNinePatchChunk();
				if (chunk != null) {
					Rect padding = readPadding(chunk);
					drawable = new NinePatchDrawable(context.getResources(), bmp, chunk, padding, null);
				} else {
					drawable = new BitmapDrawable(bmp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Sits in finally, so the stream reaches closeQuietly on success and on failure.
				ToastHelper.closeQuietly(is);
			}
		}
		return drawable;
	}

	// Parses the serialized nine-patch chunk and returns its padding rect
	private static Rect readPadding(byte[] chunk) {
		ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
		Rect padding_rect = null;
		// A zero first byte skips all parsing and makes this return null.
		boolean nine_patch = buffer.get() != 0;
		if (nine_patch) {
			padding_rect = new Rect();
			int[] w_divs = new int[buffer.get()];
			int[] h_divs = new int[buffer.get()];
			int[] colors = new int[buffer.get()];
			validateDivisionCount(w_divs.length);
			validateDivisionCount(h_divs.length);
			// The skipped ints keep the read position on the chunk's layout; dropping one would
			// shift the padding and the arrays.
			buffer.getInt();
			buffer.getInt();
			padding_rect.left = buffer.getInt();
			padding_rect.right = buffer.getInt();
			padding_rect.top = buffer.getInt();
			padding_rect.bottom = buffer.getInt();
			buffer.getInt();
			readPatchArray(w_divs, buffer);
			readPatchArray(h_divs, buffer);
			readPatchArray(colors, buffer);
		}
		return padding_rect;
	}

	private static void readPatchArray(int[] w_div, ByteBuffer buffer) {
		for (int i = 0, len = w_div.length; i < len; i++) {
			w_div[i] = buffer.getInt();
		}
	}

	private static void validateDivisionCount(int n) {
		// A count must be positive and even: 4 passes, while 0 or 3 throws, and the caller then
		// returns null.
		if (n == 0 || n % 2 != 0) {
			throw new RuntimeException("invalid nine-patch: " + n);
		}
	}
}
