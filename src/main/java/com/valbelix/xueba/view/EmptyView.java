/*
 * Empty-state view that inflates an icon and a message into itself. Callers set them through the
 * setters or through the public fields.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;

public class EmptyView extends LinearLayout {
	public TextView textView;
	public ImageView iconView;
	
	public EmptyView(Context context) {
		super(context);
		init(context);
	}

	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		// Inflating with this view as parent attaches the children here, so lookups on the
		// returned view find them.
		View layout = LayoutInflater.from(context).inflate(R.layout.view_empty, this);
		textView = (TextView) layout.findViewById(R.id.empty_view_text);
		iconView = (ImageView) layout.findViewById(R.id.empty_view_icon);
	}
	
	public void setImageResource(int resId) {
		iconView.setImageResource(resId);
	}
	
	/**
	 * This overload treats the int as a string resource id; the String overload sets the literal
	 * text.
	 */
	public void setText(int resId) {
		textView.setText(resId);
	}
	
	public void setText(String text) {
		textView.setText(text);
	}
}
