/*
 * Vertically centred layout holding a single text label that shows the loading string until
 * setText replaces it.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;

/**
 * 加载中·········
 * 
 */
public class LoadingView extends LinearLayout {
	public TextView loadingText;

	public LoadingView(Context context) {
		super(context);
		initView(context);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		// The label is created in code. Its id lets findViewById locate it, and its style is
		// applied through setTextAppearance.
		loadingText = new TextView(context);
		loadingText.setTextAppearance(context, R.style.item_txt);
		loadingText.setText(R.string.txt_loading);
		loadingText.setId(R.id.loading_view_text);
		addView(loadingText);
	}

	public void setText(int id) {
		loadingText.setText(id);
	}

	public void setText(String text) {
		loadingText.setText(text);
	}
}
