/*
 * Shows an image that, when the layout declares scale type MATRIX, is scaled to the screen width
 * and shifted vertically by a matrix; any other scale type is forced to CENTER_CROP.
 * setImageBitmap works out the scale and offset, and onLayout reapplies the same matrix with the
 * current view height. A cover color can be painted over the image on demand.
 */
package com.valbelix.xueba.view.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;

/**
 * 支持透明色覆盖的ImageView
 *
 */
public class CoverImageView extends ImageView {
	
	private int coverColor;
	
	private Matrix matrix;
	private ScaleType savedScaleType;
	private int screenWidth;
	private float scale, translateOffset;
	private int bgImageHeight;
	
	private boolean drawCoverColor = false;

	public CoverImageView(Context context) {
		super(context);
		
		initView(context);
	}
	
	public CoverImageView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		initView(context);
	}
	
	private void initView(Context context){
		matrix = new Matrix();
		
		coverColor = context.getResources().getColor(R.color.bg_color_cover);
		
		savedScaleType = getScaleType();
		// Only MATRIX from XML keeps matrix mode and loads the background image height that the
		// offset depends on.
		if(savedScaleType == ScaleType.MATRIX){
			setScaleType(ScaleType.MATRIX);
			savedScaleType = ScaleType.MATRIX;
			
			bgImageHeight = context.getResources().getDimensionPixelOffset(R.dimen.height_cover_bg_image);
		}else{
			setScaleType(ScaleType.CENTER_CROP);
			savedScaleType = ScaleType.CENTER_CROP;
		}
		
		screenWidth = ToastHelper.getScreenWidth(context);
	}
	
	public void setDrawCoverColor(boolean drawCoverColor){
		this.drawCoverColor = drawCoverColor;
		invalidate();
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap){
		if(savedScaleType == ScaleType.MATRIX){
			super.setImageBitmap(bitmap);
			matrix.reset();
			if(bitmap != null){
				// Example: screen width 1080 and bitmap width 540 give scale 2; with bgImageHeight
				// 400, the offset is 200 / 2 + 120 = 220.
				scale = (float)screenWidth / (float)bitmap.getWidth();
				translateOffset = (bgImageHeight / 2) / scale + 120;
				
				// 先设置Y轴方向的位移
				matrix.postTranslate(0, getHeight() / 2 - translateOffset);
				// 再设置等比缩放
				matrix.postScale(scale, scale, 0, getHeight() / 2);
			}
			// Translating and then scaling about (0, H/2) maps bitmap row y to (y - offset) *
			// scale + H/2, so in the example bitmap row 220 lands at the vertical center.
			setImageMatrix(matrix);
		}else{
			super.setImageBitmap(bitmap);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Rebuilt here because the height can differ from the one used in setImageBitmap; it
		// reuses the stored scale and offset.
		if(savedScaleType == ScaleType.MATRIX){
			matrix.reset();
			// 先设置Y轴方向的位移
			matrix.postTranslate(0, getHeight() / 2 - translateOffset);
			// 再设置等比缩放
			matrix.postScale(scale, scale, 0, getHeight() / 2);
			setImageMatrix(matrix);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(drawCoverColor){
			// Drawn after super.onDraw so the color lies over the image.
			canvas.drawColor(coverColor);
		}
	}

}
