/*
 * An EditText that passes every text it is given through EmotionText.replaceEmotions at the
 * current emotion text size. After a paste it posts itself so the whole text is set again, which
 * converts pasted emotion codes too, and it restores the caret to the old selection end.
 */
package com.valbelix.xueba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.valbelix.xueba.config.EmotionText;

public class EmotionEditText extends EditText implements Runnable{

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
            // Posted so that run executes after super has inserted the clipboard text.
            post(this);
        }
        return super.onTextContextMenuItem(id);
    }

    @Override
    public void run() {
        // setText resets the selection, so the end position is saved first and restored
        // afterwards.
        int selection = getSelectionEnd();
        this.setText(getEditableText().toString());
        setSelection(selection);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        text = EmotionText.getInstance(context).replaceEmotions(context,
                text, EmotionText.getTextSize(getContext()));

        super.setText(text, type);
    }

}
