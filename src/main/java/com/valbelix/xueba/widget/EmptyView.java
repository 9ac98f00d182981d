/*
 * An empty-state view that inflates view_empty into itself and keeps its text and icon views.
 * Setters take resource ids, and the public fields also let callers change the views directly.
 */
package com.valbelix.xueba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;

/**
 * 空布局
 *
 */
public class EmptyView extends LinearLayout{

	public TextView textView;
	public ImageView iconView;
	
	public EmptyView(Context context) {
		super(context);
		
		initViews(context);
	}
	
	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews(context);
	}
	
	private void initViews(Context context) {
		// Inflating with this view as the root makes the layout's views children of this
		// LinearLayout, so the lookups below search within it.
		View rootView = LayoutInflater.from(context).inflate(R.layout.view_empty, this);
		
		textView = (TextView)rootView.findViewById(R.id.empty_view_text);
		iconView = (ImageView)rootView.findViewById(R.id.empty_view_icon);
	}
	
	public void setImageResource(int resId) {
		iconView.setImageResource(resId);
	}
	
	public void setText(int resId) {
		textView.setText(resId);
	}
}
