/*
 * Wraps TextView so that an ArrayIndexOutOfBoundsException thrown while measuring, changing
 * gravity or setting text is caught, and the step is retried once with the current or new text
 * reduced to a plain String, which drops any spans.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PatchedTextView extends TextView {

	public PatchedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PatchedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PatchedTextView(Context context) {
		super(context);		
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (ArrayIndexOutOfBoundsException e) {
			// The text is first replaced by its plain-String form, and then the measurement is run
			// again.
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	public void setGravity(int gravity) {
		try {
			super.setGravity(gravity);
		} catch (ArrayIndexOutOfBoundsException e) {
			setText(getText().toString());
			super.setGravity(gravity);
		}
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {	
		try {
			super.setText(text, type);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Falls back to the one-argument setText with the plain String, so spans such as links
			// or styling are lost.
			setText(text.toString());
		}		
	}
	
}
