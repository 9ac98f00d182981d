/*
 * Image span that sets a bitmap on the text baseline, not on the bottom of the line.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

public class BaselineImageSpan extends ImageSpan {

    public BaselineImageSpan(Context context, Bitmap b) {
        super(context, b, ImageSpan.ALIGN_BASELINE);
    }
}
