/*
 * A two-state switch that draws one of two bitmaps and toggles on click. The bitmaps are decoded
 * once in init, and the view's measured size is fixed to the "on" bitmap's size. A click flips
 * checked, but only while checkable, and setChecked redraws and notifies the listener unless told
 * not to.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valbelix.xueba.R;

public class SwitchButton extends View implements View.OnClickListener {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(SwitchButton button, boolean isChecked);
	}

	private boolean checked = false;
	private boolean checkable = true;
	/**
	 * Both bitmaps are drawn at the top-left corner, so the "off" image is expected to match the
	 * "on" image's size.
	 */
	private Bitmap offBitmap, onBitmap;
	private int bitmapHeight, bitmapWidth;
	private Paint paint;

	OnCheckedChangeListener listener;
	
	public SwitchButton(Context context) {
		super(context);
		init(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setFocusable(true);
		setDuplicateParentStateEnabled(false);
		onBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_switch_on);
		offBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_switch_off);
		bitmapHeight = onBitmap.getHeight();
		bitmapWidth = onBitmap.getWidth();
		paint = new Paint();
		setClickable(true);
		setOnClickListener(this);
	}

	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		setChecked(checked, true);
	}

	/**
	 * The listener is called even when the value does not change, for example when
	 * setChecked(true) is called twice.
	 */
	public void setChecked(boolean checked, boolean notify) {
		this.checked = checked;
		invalidate();
		if (notify && listener != null) {
			listener.onCheckedChanged(this, this.checked);
		}
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public boolean isCheckable() {
		return checkable;
	}

    /**
     * Same effect as setChecked(c, false).
     */
    public void setCheckedNoNotify(boolean c) {
        this.checked = c;
        invalidate();
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (checked) {
			canvas.drawBitmap(onBitmap, 0, 0, paint);
		} else {
			canvas.drawBitmap(offBitmap, 0, 0, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent's measure specs are overridden, so the view always reports exactly the
		// bitmap's width and height.
		setMeasuredDimension(bitmapWidth, bitmapHeight);
	}

	@Override
	public void onClick(View v) {
		// When not checkable, a click is swallowed without changing the state or notifying.
		if (!checkable) return;
		setChecked(!isChecked());
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

}
