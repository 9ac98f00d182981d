/*
 * Footer row for a list that loads more pages, switching between a spinner with text, text alone,
 * and nothing. The loading variants show both views, the message variants hide the spinner, and
 * hideLoading hides both. The getters expose the inner views.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valbelix.xueba.R;

public class ListFootView extends LinearLayout {
	private TextView loadingText;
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
		// Inflating with this footer as root attaches the layout, so the returned view is the
		// footer itself.
		View itemView = LayoutInflater.from(context).inflate(
				R.layout.item_footer_load_more, this);
		loadingText = (TextView) itemView
				.findViewById(R.id.item_load_more_text);
		progressBar = (ProgressBar) itemView
				.findViewById(R.id.item_load_more_progress);
	}

	public void showLoading() {
		setLoading(R.string.txt_loading_more);
	}

	/**
	 * The two setLoading overloads differ only in taking literal text or a string resource.
	 */
	public void setLoading(String text) {
		progressBar.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.VISIBLE);
		loadingText.setText(text);
	}

	public void setLoading(int stringId) {
		progressBar.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.VISIBLE);
		loadingText.setText(stringId);
	}

	public void showNoMore() {
		showMessage(R.string.txt_no_more);
	}

	public void showMessage(int stringId) {
		progressBar.setVisibility(View.GONE);
		loadingText.setVisibility(View.VISIBLE);
		loadingText.setText(stringId);
	}

	public void showMessage(String msg) {
		progressBar.setVisibility(View.GONE);
		loadingText.setVisibility(View.VISIBLE);
		loadingText.setText(msg);
	}

	/**
	 * Hides the spinner and the text once a page has loaded; the footer keeps its place.
	 */
	public void hideLoading() {
		progressBar.setVisibility(View.GONE);
		loadingText.setVisibility(View.GONE);
	}

	/**
	 * Shows a failure message; a tap on the footer runs retry.
	 */
	public void showLoadError(View.OnClickListener retry) {
		showMessage("加载失败，点击重试");
		// The retry listener stays on the footer after later state changes, because no method here
		// removes it.
		setOnClickListener(retry);
	}

	public TextView getLabelView() {
		return loadingText;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}
}
