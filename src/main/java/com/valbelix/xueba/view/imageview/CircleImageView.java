/*
 * Draws the view's image center-cropped into a square whose side is the view's width less twice
 * the padding, cuts it to a circle or rounded square with an alpha mask, then paints an optional
 * cover drawable over the whole view. onDraw caches the masked image through a weak reference and
 * keeps the mask in a field. It rebuilds either one when it is gone, recycled or a different size,
 * and invalidate drops both so the next draw rebuilds them. Padding, corner radius, the cover
 * image and whether to draw it come from XML attributes read once in the constructors.
 */
package com.valbelix.xueba.view.imageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valbelix.xueba.R;

import java.lang.ref.WeakReference;

public class CircleImageView extends ImageView{

	private static final Xfermode DST_IN_MODE =
		    new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	/**
	 * Weakly held so the masked image can be reclaimed under memory pressure; onDraw just rebuilds
	 * it when get() returns null.
	 */
	private WeakReference<Bitmap> bitmapRef;
	private Bitmap maskBitmap;
	private Paint paint;
	
	protected Drawable coverDrawable;
	private int padding = 0;
	private int cornerRadius = 0;
	private boolean drawCover = true;
	
	public CircleImageView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		initAttrs(context, attrs);
	}

	public CircleImageView(Context context) {
		super(context);
		
		initAttrs(context, null);
	}
	
	private void initAttrs(Context context, AttributeSet attrs){
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		int coverResId = R.drawable.ic_user_shadow;
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.circle_imageview);
		if(attrs != null && ta != null){
			// With no attributes, the field defaults stay.
			coverResId = ta.getResourceId(R.styleable.circle_imageview_cover_drawable, R.drawable.ic_user_shadow);
			padding = ta.getDimensionPixelOffset(R.styleable.circle_imageview_cover_padding, 0);
			cornerRadius = ta.getDimensionPixelOffset(R.styleable.circle_imageview_corner_radius, 0);
			drawCover = ta.getBoolean(R.styleable.circle_imageview_draw_cover, true);
		}
		if(ta != null){
			ta.recycle();
		}
		
		// An id of 0 leaves coverDrawable null, so onDraw draws no cover.
		if(coverResId > 0){
			coverDrawable = context.getResources().getDrawable(coverResId);
		}
	}
	
	public void setCoverDrawable(Drawable coverDrawable){
		this.coverDrawable = coverDrawable;
		// Calls super.invalidate rather than this class's override, so the cached masked image and
		// mask survive and only the cover changes.
		super.invalidate();
	}
	
	@Override
	public void invalidate(){
		// Forces onDraw to rebuild the masked image; the mask is recycled but kept, and onDraw's
		// isRecycled check rebuilds it as well.
		bitmapRef = null;
		if(maskBitmap != null){
			maskBitmap.recycle();
		}
		super.invalidate();
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas){
		int w = getWidth();
		// Side of the square image area; the layer is w by w, so the height is not used. For
		// example, width 120 and padding 10 give a 100 by 100 image.
		int h = w - 2 * padding;
		int sc = canvas.saveLayer(0, 0, w, w, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		try{
			Bitmap bm = bitmapRef == null ? null : bitmapRef.get();
			if(bm == null || bm.isRecycled() || bm.getWidth() != h){
				final Drawable drawable = getDrawable();
				if(null != drawable){
					if(Build.VERSION.SDK_INT >= 14){
						bm = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
					}else{
						bm = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_4444);
					}
					final Canvas bmpCanvas  = new Canvas(bm);
					
					int bmpWidth = drawable.getIntrinsicWidth();
					int bmpHeight = drawable.getIntrinsicHeight();
					// Scales the drawable so its shorter side fills h and centers the longer side.
					// For example, a 200x100 intrinsic size with h=100 gives width 200 and bounds
					// (-50, 0, 150, 100), cropping 50 px on each side.
					if(bmpWidth > bmpHeight){
						int width = bmpWidth * h / bmpHeight;
						drawable.setBounds(-(width - h) / 2, 0, (width + h) / 2, h);
					}else{
						int height = bmpHeight * h / bmpWidth;
						drawable.setBounds(0, -(height - h) / 2, h, (height + h) / 2);
					}
					drawable.draw(bmpCanvas);
					
					if(maskBitmap == null || maskBitmap.isRecycled() || maskBitmap.getWidth() != h){
						// A corner radius of 0 means a full circle: radius h/2 on an h by h
						// rounded rect.
						if(cornerRadius == 0){
							maskBitmap = createRoundBitmap(h, h, h / 2);
						}else{
							maskBitmap = createRoundBitmap(h, h, cornerRadius);
						}
					}
					// 用圆角遮罩裁剪图片内容
					paint.reset();
					paint.setFilterBitmap(false);
				    paint.setXfermode(DST_IN_MODE);
				    // DST_IN keeps the image's pixels only where the mask is opaque, so everything
				    // outside the rounded shape becomes transparent.
				    bmpCanvas.drawBitmap(maskBitmap, 0, 0, paint);
				    bitmapRef = new WeakReference<Bitmap>(bm);
				}
			}
			
			if(bm != null){
				// Clears the DST_IN mode set above so the finished bitmap is drawn normally, inset
				// by padding on both axes.
				paint.setXfermode(null);
				canvas.drawBitmap(bm, padding, padding, paint);
			}
			
			if(drawCover && coverDrawable != null){
				// Spans the whole view, padding included, unlike the image.
				coverDrawable.setBounds(0, 0, getWidth(), getHeight());
				coverDrawable.draw(canvas);
			}
		}catch(Throwable t){
			// Any failure, such as running out of memory while allocating bitmaps, abandons this
			// frame and asks for a garbage collection; the finally block still balances the
			// saveLayer.
			System.gc();
		}finally{
			canvas.restoreToCount(sc);
		}
	}
	
	/**
	 * Builds an alpha mask: an anti-aliased rounded rect in the paint's default opaque color on a
	 * transparent bitmap, in ARGB_8888 from API 14 and ARGB_4444 below.
	 */
	public Bitmap createRoundBitmap(final int width, final int height, int radius){
		Bitmap bitmap;
		if(Build.VERSION.SDK_INT >= 14){
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}else{
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		}
		Canvas c = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		c.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		return bitmap;
	}
}
