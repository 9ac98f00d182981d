/*
 * Builds one page of the guide screen. It inflates the guide item layout into this RelativeLayout
 * and exposes the image, the three text views and the content container as public fields for
 * callers to fill.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;

public class GuideItemView extends RelativeLayout {
	
	public ImageView contentImage;
	public TextView titleText;
	public TextView descText;
	public TextView hintText;
	public View contentLayout;

	public GuideItemView(Context context) {
		super(context);
		initViews(context);
	}
	
	private void initViews(Context context){
		// With attachToRoot true the layout is added as a child and this view is returned, so the
		// lookups below search inside it.
		View parent = LayoutInflater.from(context).inflate(R.layout.item_guide, this, true);
		contentImage = (ImageView) parent.findViewById(R.id.content);
		titleText = (TextView) parent.findViewById(R.id.guide_text_title);
		descText = (TextView) parent.findViewById(R.id.guide_text_desc);
		hintText = (TextView) parent.findViewById(R.id.txt_hint);
		contentLayout = parent.findViewById(R.id.linearlayout);
	}

}
