/*
 * Bitmap helpers: one searches for a JPEG quality that fits a size budget, and the other writes a
 * bitmap to a path as PNG.
 */
package com.valbelix.xueba.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class BitmapUtils {
	/**
	 * 对bitmap进行指定压缩指定尺寸的压缩
     * @param bitmap 源bitmap
     * @param quality 初始压缩比例
     * @param qualityMin 最小压缩比例
     * @param sizeKB 指定压缩尺寸(kb)
     * @return 压缩完成后的压缩比例
     */
	public static int compressQualityToSize(Bitmap bitmap, int quality, int qualityMin, int sizeKB) {
		ByteArrayOutputStream bos  =new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        // Each pass recompresses the original bitmap into the reset buffer and lowers quality by
        // 10 while the output, in truncated whole KB, exceeds sizeKB and quality is still above
        // qualityMin. The result can fall below qualityMin: starting at 55 with a minimum of 50
        // returns 45. The compressed bytes are discarded.
        while (bos.toByteArray().length / 1024 > sizeKB && quality > qualityMin) {
            bos.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        }
        return quality;
	}
	
	public static boolean saveBitmapAsPng(Bitmap bitmap, String path, int quality) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
            if (fos != null) {
            	// PNG is lossless, so Bitmap.compress ignores quality for this format.
            	bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
            	fos.flush();
                return true;
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e2) {}
		}
		return false;
	}
}
