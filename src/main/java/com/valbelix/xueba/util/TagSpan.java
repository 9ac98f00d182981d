/*
 * Clickable text span for a photo tag. It draws in the item_circle_text color without underline
 * and, when tapped, opens PhotoFeedTagActivity with the tag under extra_tag.
 */
package com.valbelix.xueba.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.photo.Tag;
import com.valbelix.xueba.ui.photo.PhotoFeedTagActivity;

public class TagSpan extends ClickableSpan {

    private Context context;
    private Tag tag;
    /**
     * Public and read on every draw, so a caller can change it after construction to recolor the
     * span on the next redraw.
     */
    public int color;

    public TagSpan(Context context, Tag tag) {
        super();
        this.context = context;
        this.tag = tag;
        color = context.getResources().getColor(R.color.item_circle_text);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        context.startActivity(new Intent(context, PhotoFeedTagActivity.class).putExtra("extra_tag", tag));
    }
}
