/*
 * Edit field that shows emotion codes as images. Every setText passes the text through the emotion
 * replacer at the current text size and then through the emoticon manager. After a paste the whole
 * text is set again, so pasted codes are converted too.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.config.EmotionText;

public class EmotionEditText extends EditText implements Runnable {
	private Context context;
	
	public EmotionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	public EmotionEditText(Context context) {
		super(context);
		setContext(context);
	}

	private void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		if(id == android.R.id.paste) {
			// Re-apply the text after pasting so that emotion codes get rendered
			post(this);
		}
		// The posted run executes only after this call has inserted the pasted text, because post
		// queues it on the UI thread.
		return super.onTextContextMenuItem(id);
	}

	/**
	 * The text is flattened to a plain string so that setText rebuilds every span from the codes.
	 * Setting the text resets the cursor, so the saved selection end is restored afterwards.
	 */
	public void run() {
		int selection = getSelectionEnd();
		setText(getEditableText().toString());
		setSelection(selection);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		CharSequence texts = EmotionText.getInstance(getContext()).replaceEmotions(context, text,
	            EmotionText.getTextSize(getContext()));
		super.setText(EmoticonManager.getInstance(getContext()).replaceEmoticons(context, null, texts, null), type);
	}
}
