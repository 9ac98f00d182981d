/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable). The served library decodes
 * GIFs in native code built for Android devices only, so it cannot run on the JVM.
 *
 * Shows the image the file holds, decoded once with BitmapFactory (for a GIF that is its first
 * frame), as a still drawable. A file that cannot be read gives an empty drawable of size 0.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class GifDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /** Wraps an already decoded frame; null gives an empty drawable. */
    GifDrawable(Bitmap frame) {
        bitmap = frame;
    }

    /** Decodes the file at path, or returns null when it cannot be read or decoded. */
    static Bitmap decodeFirstFrame(String path) {
        if (path == null || !new java.io.File(path).isFile()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return bitmap == null || bitmap.hasAlpha() || paint.getAlpha() < 255
                ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }
}
