/*
 * A clickable span for a user's name. It draws in the item_circle_vip_name color without an
 * underline, and on click opens UserDetailActivity for its user before notifying the optional
 * listener.
 */
package com.valbelix.xueba.util;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.ui.user.UserDetailActivity;

public class UserNameSpan2 extends ClickableSpan {

	private Context context;

	private User user;
	
	private View.OnClickListener listener;

	public int linkColor;

	public UserNameSpan2(Context context, User user, View.OnClickListener listener) {
		this.context = context;
		this.user = user;
		// The color is resolved once from the context's resources when the span is built.
		this.linkColor = context.getResources().getColor(R.color.item_circle_vip_name);
		this.listener = listener;
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(linkColor);
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget) {
		UserDetailActivity.start(context, null, user);
		if (listener != null) {
			listener.onClick(widget);
		}
	}

}
