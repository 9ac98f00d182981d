/*
 * A list footer for loading more items. The loading states show the progress bar together with a
 * text, and the message states hide the bar and show only text. Each call sets the visibility of
 * both the text and the bar, so the states can be switched in any order.
 */
package com.valbelix.xueba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valbelix.xueba.R;

public class ListFootView extends LinearLayout{
	private TextView textView;
	private ProgressBar progressBar;
	
	public ListFootView(Context context) {
		super(context);
		initViews(context);
	}
	
	public ListFootView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		// Inflated straight into this view, so the footer's children become children of this
		// LinearLayout.
		View rootView = LayoutInflater.from(context).inflate(R.layout.item_footer_load_more, this);
		textView = (TextView)rootView.findViewById(R.id.item_load_more_text);
		progressBar = (ProgressBar)rootView.findViewById(R.id.item_load_more_progress);
	}
	
	/**
	 * Shorthand for setLoading with the txt_loading_more string.
	 */
	public void showLoading(){
		setLoading(R.string.txt_loading_more);
	}
	
	public void setLoading(String text){
		progressBar.setVisibility(View.VISIBLE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
	}
	
	public void setLoading(int resId){
		progressBar.setVisibility(View.VISIBLE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(resId);
	}
	
	/**
	 * Shorthand for showMessage with the txt_no_more string.
	 */
	public void showNoMore(){
		showMessage(R.string.txt_no_more);
	}
	
	public void showMessage(int resId){
		// GONE rather than INVISIBLE, so the bar gives up its space in the layout.
		progressBar.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(resId);
	}
}
