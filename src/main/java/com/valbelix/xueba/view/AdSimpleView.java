/*
 * Shows an advertised app entry as a post-style list item: setAd binds icon, name, description and
 * an install or open label, and taps on the content or download area route to the entry's link
 * with the fixed source 话题列表. setAd must run before a tap, since onClick reads the stored entry.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.AppEntry;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.UrlRouter;

import java.util.HashMap;
import java.util.Map;

public class AdSimpleView extends LinearLayout implements View.OnClickListener {
	private Context context;

	private ImageView userIcon;
	private TextView userName;
	private TextView contentText;
	private ImageView picture;
	private TextView commentNumText;
	private AppEntry ad;

	public AdSimpleView(Context context) {
		super(context);
		init(context);
	}

	public AdSimpleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_ad_simple, this, true);

		contentText = (TextView) view
				.findViewById(R.id.item_post_content_text);
		userIcon = (ImageView) view.findViewById(R.id.item_post_user_icon);
		userName = (TextView) view.findViewById(R.id.item_post_user);
		picture = (ImageView) view.findViewById(R.id.item_post_image);
		commentNumText = (TextView) view
				.findViewById(R.id.item_post_comment_num);

		view.findViewById(R.id.ll_item_post_content).setOnClickListener(this);
		view.findViewById(R.id.item_app_download).setOnClickListener(this);
	}

	public void setAd(AppEntry ad) {
		this.ad = ad;
		ImageLoaderUtil.displayImage(ad.icon, userIcon);
		userName.setText(ad.name);

		// The long description wins when it is non-empty; otherwise the short description shows.
		if (!TextUtils.isEmpty(ad.longDescription)) {
			contentText.setText(ad.longDescription);
		} else {
			contentText.setText(ad.description);
		}

		// Type 1 shows the download icon and an install label, adding the reward when point is
		// positive (point 3 gives 点击安装 +3学币); other types show the open icon and 点击进入.
		if (ad.type == 1) { // ad.type 1:点击安装
			picture.setImageResource(R.drawable.ic_ad_download);

			if (ad.point > 0) {
				commentNumText.setText(String.format("点击安装 +%s学币", ad.point));
			} else {
				commentNumText.setText("点击安装");
			}
		} else {
			picture.setImageResource(R.drawable.ic_ad_html);
			commentNumText.setText("点击进入");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_item_post_content:
		case R.id.item_app_download:
			// Routing is the same for every type; only type 1 also logs click_download_app with
			// from set to 话题列表.
			if (ad.type == 1) {
				UrlRouter.routeUrl(context, ad.router, "话题列表");
				Map<String, String> values = new HashMap<String, String>();
				values.put("from", "话题列表");
				Analytics.logEvent(context, "click_download_app", values);
			} else {
				UrlRouter.routeUrl(context, ad.router, "话题列表");
			}
			break;
		}
	}
}
