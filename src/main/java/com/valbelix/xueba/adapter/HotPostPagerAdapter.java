package com.valbelix.xueba.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valbelix.xueba.entity.circle.PostLink;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.UrlRouter;

import java.util.List;

/**
 * Endless carousel of hot posts: page i shows post i % size, so the pager can start far from 0
 * and turn in both directions. A tap opens the post's link.
 */
public class HotPostPagerAdapter extends PagerAdapter {

	private final Context context;
	private List<PostLink> posts;

	public HotPostPagerAdapter(Context context, List<PostLink> posts) {
		this.context = context;
		this.posts = posts;
	}

	/**
	 * Swaps in new posts. The page count does not change, so the pager stays on currentIndex and
	 * only the pages are built again.
	 */
	public void refresh(List<PostLink> posts, int currentIndex) {
		this.posts = posts;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return posts.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final PostLink post = posts.get(position % posts.size());
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setContentDescription(post.title);
		ImageLoaderUtil.displayImage(post.pic, imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlRouter.routeUrl(context, post.url, "热门帖子");
			}
		});
		container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
