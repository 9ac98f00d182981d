/*
 * Clickable user-name span drawn in a chosen color without underline. A tap opens
 * UserDetailActivity for the user and then calls the optional extra listener with the same widget.
 */
package com.valbelix.xueba.util;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.ui.user.UserDetailActivity;

public class UserNameSpan extends ClickableSpan {

    private Context context;
    private User user;
    public int color;

    private View.OnClickListener listener;

    public UserNameSpan(Context context, User user, int color, View.OnClickListener listener) {
        super();
        this.context = context;
        this.user = user;
        this.color = color;
        this.listener = listener;
    }

    /**
     * Defaults the color to the item_circle_text resource, the same one TagSpan uses.
     */
    public UserNameSpan(Context context, User user, View.OnClickListener listener) {
        this(context, user, context.getResources().getColor(R.color.item_circle_text), listener);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        UserDetailActivity.start(context, null, user);
        // The listener may be null and runs only after the detail screen has been started.
        if (listener != null) {
            listener.onClick(widget);
        }
    }
}
