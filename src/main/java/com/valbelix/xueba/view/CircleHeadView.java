/*
 * A header that shows a paging carousel of hot posts with a row of dot indicators, a VIP badge and
 * a clickable area set up in init. Post data comes from a JSON array stored in preferences under
 * "hot_post". refreshHotPosts parses it, hides the whole header when nothing usable is found, and
 * otherwise creates or refreshes the pager adapter and rebuilds the dots. A Handler loop moves the
 * pager forward one page every 5000 ms, and onPageSelected keeps the selected dot in step by
 * reducing the page index modulo the number of dots.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.HotPostPagerAdapter;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.PostLink;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.WebNativeLikeActivity;
import com.valbelix.xueba.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleHeadView extends RelativeLayout implements Handler.Callback, ViewPager.OnPageChangeListener,View.OnClickListener{
	private Handler handler;
	//控件
	private ImageView vipIcon;
	private ViewPager viewPager;
	private LinearLayout dotsContainer;//所有点圆圈父布局
	private RelativeLayout content;//布局;
	/**
	 * One ImageView per post, in post order; onPageSelected swaps their images.
	 */
	private List dotViews;
  
	private HotPostPagerAdapter pagerAdapter;
	private Context context;
	
	/**
	 * The last JSON string applied, kept so that an unchanged stored value is not parsed again.
	 */
	private String lastHotPostJson = null;
	public CircleHeadView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CircleHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CircleHeadView(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context) {
		this.context = context;
		// With attachToRoot true, inflate returns this view itself, so content is the header
		// rather than a separate child.
		content = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.item_circle_head, this,true);
		content.findViewById(R.id.activity_pull_relativelayout1).setOnClickListener(this);
		viewPager = (ViewPager) content.findViewById(R.id.viewpager);
		vipIcon=(ImageView)content.findViewById(R.id.activity_pull_imageview);
		viewPager.setOnPageChangeListener(this);
		
		dotsContainer = (LinearLayout) content.findViewById(R.id.item_circle_foot_divide);
		this.setBackgroundResource(R.color.white);
		//消息
		handler = new Handler(this);
		
		// Posts are loaded at construction, so the header is already visible or gone before any
		// caller refreshes it.
		refreshHotPosts();
	}
	
	public void stopAutoScroll() {
		// Message 0 is the only message this handler sends, so removing it stops the loop.
		handler.removeMessages(0);
	}

	/**
	 * Starts (or restarts) turning a page every 5000 ms, once the posts are shown.
	 */
	public void startAutoScroll() {
		handler.removeMessages(0);
		if (pagerAdapter != null) {
			handler.sendEmptyMessageDelayed(0, 5000);
		}
	}
	
	public void refreshHotPosts() {
		String json = PreferenceHelper.getInstance(context).getString("hot_post", null);
		// The first call always takes the stored value, even when it is null. A null result leaves
		// the field null, so the next call counts as a first call again. After a non-null value,
		// an identical string returns early.
		if (lastHotPostJson == null) {
			lastHotPostJson = json;
		} else {
			if (lastHotPostJson.equals(json))
				return;
			lastHotPostJson = json;
		}
		if (TextUtils.isEmpty(lastHotPostJson)) {
			setVisibility(View.GONE);
		} else {
			try {
				JSONArray jsonArray = new JSONArray(lastHotPostJson);
				int length = jsonArray.length();
				// Entries that are not JSON objects are skipped, so posts can be shorter than the
				// array.
				List posts = new ArrayList(length);
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					if (jsonObject != null)
						posts.add(new PostLink(jsonObject));
				}
				if (posts.size() > 0) {
					setVisibility(View.VISIBLE);
					if (pagerAdapter == null) {
						pagerAdapter = new HotPostPagerAdapter(context, posts);
						viewPager.setAdapter(pagerAdapter);
						// Starting at a multiple of the post count puts the first post at index %
						// count = 0. For 3 posts the pager starts at 30000, and 30000 % 3 = 0
						// selects the first dot.
						viewPager.setCurrentItem(posts.size()*10000);
						updateDots(posts.size(), posts.size()*10000);
						// Only the first load starts auto-scrolling; later refreshes leave any
						// running loop as it is.
						handler.sendEmptyMessageDelayed(0, 5000);
					} else {
						// The current page is passed to the adapter and reused for the dots, so
						// the selected dot is worked out again against the new post count.
						pagerAdapter.refresh(posts, viewPager.getCurrentItem());
						updateDots(posts.size(), viewPager.getCurrentItem());
					}
					return;
				}
			} catch (JSONException e) {
			}
			// Reached when the array parses but yields no objects, or when parsing throws.
			setVisibility(View.GONE);
		}
	}
	public void updateVipIcon(){
		User user = AccountManager.getInstance(context).getUser();
		if(user!=null&&user.vip!=null){
			vipIcon.setImageResource(R.drawable.ic_user_vip);
		}else{
			vipIcon.setImageResource(R.drawable.ic_tab_home_notvip);
		}
	}
	
	/**
	 * Rebuilds one 8dp dot per post with 3dp on each side and marks current % length as selected.
	 */
	private void updateDots(int length, int current) {
		dotsContainer.removeAllViews();

		if (dotViews == null)
			dotViews = new ArrayList();
		dotViews.clear();

		int dotSize = ToastHelper.dipToPx(context, 8);
		for (int i = 0; i < length; i++) 
		{
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize,dotSize );
			params.rightMargin = ToastHelper.dipToPx(context, 3);
			params.leftMargin = params.rightMargin;
			imageView.setLayoutParams(params);

			if (i == (current % length))
				imageView.setImageResource(R.drawable.ic_hot_dot_selected);
			else
				imageView.setImageResource(R.drawable.ic_hot_dot_unselect);

			dotsContainer.addView(imageView);
			dotViews.add(imageView);
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		if (viewPager != null) {
			// Each message moves forward one page with animation and schedules the next message,
			// which forms the loop that startAutoScroll and stopAutoScroll control.
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
			handler.sendEmptyMessageDelayed(0, 5000);
		}
		return false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {
		if (dotViews != null) 
		{
			final int count = dotViews.size();
			for (int i = 0; i < count; i++) 
			{
				// Uses the same modulo mapping as updateDots: with 4 dots, page 10002 selects dot
				// 2.
				if ((index % count) != i)
				{
					((ImageView) dotViews.get(i)).setImageResource(R.drawable.ic_hot_dot_unselect);
				}
				else 
				{
					((ImageView) dotViews.get(i)).setImageResource(R.drawable.ic_hot_dot_selected);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v){
		// A valid session opens the authenticated "/vip/sign" page, requests a user-info refresh
		// and logs a "check_in" event; otherwise a login hint is shown.
		if(AccountManager.getInstance(context).isSessionValid()){
			WebNativeLikeActivity.start(context, BaseApi.buildAuthUrl(context, "/vip/sign"));
			UpdateDataService.startUserInfoRefresh(context);
			Analytics.onEvent(context, "check_in");
		}else{
			DialogUtils.showLoginHint(context);
		}
	}
	
}
