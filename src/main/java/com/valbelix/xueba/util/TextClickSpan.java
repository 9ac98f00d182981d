/*
 * A clickable text span that reports clicks to an optional listener along with the index and text
 * it was built with. Drawing keeps ClickableSpan's default link style.
 */
package com.valbelix.xueba.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class TextClickSpan extends ClickableSpan {

	public int index;
	
	public String text;
	
	public SpanClickListener listener;
	
	public TextClickSpan(int index, String text, SpanClickListener listener) {
		this.index = index;
		this.text = text;
		this.listener = listener;
	}
	
	@Override
	public void onClick(View widget) {
		
		if (listener != null) {
			listener.onSpanClick(index, text, widget);
		}
	}
	
	
	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
	}
	
	
	public interface SpanClickListener {
		
		public void onSpanClick(int index, String text, View widget);
	}
}
