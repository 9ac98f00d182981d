/*
 * Shows an advertised app entry inside a post or comment list and routes taps to its link. init
 * inflates the layout and wires clicks, setAd binds the entry and picks a layout by the source
 * string, and onClick routes through UrlRouter. setAd must run before any tap, as onClick reads
 * the stored entry.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.AppEntry;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.UrlRouter;

import java.util.HashMap;
import java.util.Map;

public class AdAbstractView extends LinearLayout implements View.OnClickListener {
	private Context context;

	private RelativeLayout postLayout;
	private RelativeLayout commentLayout;
	private ImageView userIcon;
	private TextView userName;
	private TextView content;

	private ImageView picture;
	private ImageView postImage;
	private TextView commentText; // 评论样式广告的下载或查看
	private TextView replyText; // 话题样式广告的下载和查看

	private AppEntry ad;
	/**
	 * Source label set at construction; it picks the layout in setAd and is passed to UrlRouter
	 * and analytics. The XML constructor leaves it null.
	 */
	private String source;

	/**
	 * Listener passed to ImageLoaderUtil only when loading the ad picture; the icon loads without
	 * it.
	 */
	private ImageLoaderUtil.FadeInImageListener imageOptions;

	public AdAbstractView(Context context, String source) {
		super(context);
		init(context, source);
	}

	public AdAbstractView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null);
	}

	public void init(Context context, String source) {
		this.context = context;
		this.source = source;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_ad_abstract, this, true);

		userIcon = (ImageView) view.findViewById(R.id.item_comment_user_icon);
		userName = (TextView) view.findViewById(R.id.item_comment_user_name);
		content = (TextView) view.findViewById(R.id.item_comment_content);
		picture = (ImageView) view
				.findViewById(R.id.item_comment_image_1);
		postImage = (ImageView) view
				.findViewById(R.id.item_post_image);
		replyText = (TextView) view
				.findViewById(R.id.item_comment_reply);

		postLayout = (RelativeLayout) view.findViewById(R.id.rl_ads_post);
		commentLayout = (RelativeLayout) view.findViewById(R.id.rl_ads_comment);
		commentText = (TextView) view.findViewById(R.id.tv_ads_comment_text);
		
		// Taps on the comment layout, the post row and the download button all reach onClick.
		commentLayout.setOnClickListener(this);
		view.findViewById(R.id.item_post_linear).setOnClickListener(this);
		view.findViewById(R.id.item_app_download).setOnClickListener(this);

		imageOptions = new ImageLoaderUtil.FadeInImageListener();
	}

	public void setAd(AppEntry ad) {
		this.ad = ad;
		ImageLoaderUtil.displayImage(ad.icon, userIcon);
		userName.setText(ad.name);

		// The long description wins when non-empty; otherwise the short one shows.
		if (!TextUtils.isEmpty(ad.longDescription)) {
			content.setText(ad.longDescription);
		} else {
			content.setText(ad.description);
		}

		if (TextUtils.isEmpty(ad.pic)) {
			picture.setVisibility(View.GONE);
		} else {
			picture.setVisibility(View.VISIBLE);
			// The tag holds the last URL bound; only a different URL resets the picture to the
			// bg_color placeholder before loading, so rebinding the same ad keeps the current
			// image.
			String oldUrl=(String)picture.getTag(R.id.image_url_tag);
			if(!ad.pic.equals(oldUrl)){
				picture.setImageResource(R.color.bg_color);
				picture.setTag(R.id.image_url_tag, ad.pic);
			}
			ImageLoaderUtil.displayImage(ad.pic, picture, imageOptions);
		}

		// "话题列表" shows the post layout with an icon, "评论列表" the comment layout; any other source,
		// including null, leaves both visibilities unchanged.
		if ("话题列表".equals(source)) {
			if (ad.type == 1) { // ad.type 1:点击安装
				postImage.setImageResource(R.drawable.ic_ad_download);

				// With point 5 the label reads 点击安装 +5学币; zero or less leaves out the reward.
				if (ad.point > 0) {
					replyText.setText(String.format("点击安装 +%s学币", ad.point));
				} else {
					replyText.setText("点击安装");
				}
			} else {
				postImage.setImageResource(R.drawable.ic_ad_html);
				replyText.setText("点击进入");
			}

			postLayout.setVisibility(View.VISIBLE);
			commentLayout.setVisibility(View.GONE);
		} else if ("评论列表".equals(source)) {
			if (ad.type == 1) { // ad.type 1:点击安装
				if (ad.point > 0) {
					commentText.setText(String.format("点击安装 +%s学币", ad.point));
				} else {
					commentText.setText("点击安装");
				}
			} else {
				commentText.setText("点击进入");
			}

			postLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_app_download:
		case R.id.rl_ads_comment:
		case R.id.item_post_linear:
			// Both branches route to ad.router; type 1 also logs click_download_app with the
			// source under "from".
			if (ad.type == 1) {
				UrlRouter.routeUrl(context, ad.router, source);
				Map<String, String> values = new HashMap<String, String>();
				values.put("from", source);
				Analytics.logEvent(context, "click_download_app", values);
			} else {
				UrlRouter.routeUrl(context, ad.router, source);
			}
			break;
		}
	}
}
