/*
 * Runs a five-page introduction in a ViewPager, with a row of indicator dots that follows the
 * selected page. GuidePagerAdapter hands pages to the pager; getPageView builds each page on first
 * request and caches it in pageViews. The dots are created in onCreate and restyled in
 * onPageSelected. The second-to-last page shows a BindingApp banner with a tappable toggle when
 * one is found, and the last page hides the dots and shows a clickable content area. adjustLayout
 * sizes the dot row and the last page's content margin from the pager's measured size, so it must
 * run after layout and before the last page is built for that margin to take effect.
 */
package com.valbelix.xueba.ui;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AppDownloader;
import com.valbelix.xueba.entity.App;
import com.valbelix.xueba.entity.BindingApp;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.view.GuideItemView;

import java.util.HashMap;
import java.util.Map;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	protected ViewPager viewPager;
	protected LayoutInflater inflater;
	/**
	 * Cache of built pages indexed by position; null until getPageView first builds that page,
	 * then reused for every later instantiate and destroy of that position.
	 */
	protected GuideItemView[] pageViews;
	/**
	 * One dot per page; onPageSelected gives the dot at the current position the selected shape
	 * and every other dot the default one.
	 */
	protected View[] indicatorDots;
	/**
	 * Assigned only when the banner page is built, so updateAgreeDrawable must not run before
	 * that.
	 */
	protected TextView agreeText;
	/**
	 * Its length of five fixes the page count and the size of pageViews and indicatorDots, and so
	 * which positions count as last and second-to-last.
	 */
	protected int[] guideImages = {
		R.drawable.logo_guide_1, 
		R.drawable.logo_guide_2,
		R.drawable.logo_guide_3,
		R.drawable.logo_guide_4,
		R.drawable.logo_guide_5
	};
	/**
	 * textColors, titles and descriptions have four entries and are read only for positions 0 to
	 * 3; the last page, position 4, uses none of them.
	 */
	protected int[] textColors = {
		R.color.guide_text_color_1,
		R.color.guide_text_color_2,
		R.color.guide_text_color_3,
		R.color.guide_text_color_4
	};
	protected String[] titles = {"好友互动", "学生圈", "学习监督", "学币商城"};
	protected String[] descriptions = {
		"互相鼓励 共同进步", 
		"交流学习 分享生活",
		"改善习惯 提高效率",
		"个性装扮 特权功能"
	};
	
	protected LinearLayout indicatorLayout = null;
	/**
	 * Pixel margin for the last page's content; stays 50 unless adjustLayout runs before that page
	 * is built.
	 */
	protected int buttonBottomMargin = 50;
	/**
	 * State of the banner page toggle, drawn by updateAgreeDrawable.
	 */
	protected boolean agreeChecked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		indicatorLayout = (LinearLayout) findViewById(R.id.guide_circle);
		inflater = getLayoutInflater();
		viewPager.setAdapter(new GuidePagerAdapter());
		viewPager.setOnPageChangeListener(this);
		// getPageView reads both arrays, so they have to be sized to guideImages before the pager
		// asks for its first page.
		pageViews = new GuideItemView[guideImages.length];
		indicatorDots = new ImageView[guideImages.length];
		int padding = ToastHelper.dpToPx(this, 5.0F);
		for(int i=0;i<indicatorDots.length;i++){
			indicatorDots[i] = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = padding;
			params.leftMargin = padding;
			indicatorDots[i].setLayoutParams(params);
			// Page 0 is the pager's starting item, so its dot starts selected.
			if(i == 0){
				indicatorDots[i].setBackgroundResource(R.drawable.shape_oval_guide_selected);
			}else{
				indicatorDots[i].setBackgroundResource(R.drawable.shape_oval_guide_default);
			}
			indicatorLayout.addView(indicatorDots[i]);
		}
		// Queues a GuideFinishRunnable on the pager to run half a second after creation.
		viewPager.postDelayed(new GuideFinishRunnable(this), 500);
	}
	
	public void adjustLayout(){
		// getWidth and getHeight are zero before the pager is laid out, which would give
		// meaningless margins.
		int width = viewPager.getWidth();
		int height = viewPager.getHeight();
		int bottomMargin = 0;
		// Compares the pager's aspect against a 640 by 1136 reference without division; when
		// wider, layout scales by width, otherwise by height. Example 1080 by 1600: 1226880 >
		// 1024000, so bottomMargin = 800 - 668 - dpToPx(8). Example 720 by 1280: 817920 is not
		// greater than 819200, so bottomMargin = 640 - 446 - dpToPx(8).
		if(width * 1136 > height * 640){
			bottomMargin = ((height / 2) - (width * 396 / 640) - ToastHelper.dpToPx(this, 8.0F));
			// Same reference scaling with 236 in place of 396 and an offset of 42 in place of 8;
			// this value is only applied when the last page is built.
			buttonBottomMargin = ((height / 2) - (width * 236 / 640) - ToastHelper.dpToPx(this, 42.0F));
		}else{
			bottomMargin = ((height / 2) - (height * 396 / 1136) - ToastHelper.dpToPx(this, 8.0F));
			buttonBottomMargin = ((height / 2) - (height * 236 / 1136) - ToastHelper.dpToPx(this, 42.0F));
		}
		((RelativeLayout.LayoutParams)indicatorLayout.getLayoutParams()).bottomMargin = bottomMargin;
		// Shows the dot row once its margin has been set.
		indicatorLayout.setVisibility(View.VISIBLE);
		indicatorLayout.requestLayout();
	}
	
	/**
	 * Uses the View-container forms of the PagerAdapter callbacks and returns the page view itself
	 * as the key object, which is why isViewFromObject compares identity.
	 */
	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return guideImages.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Detaches the view but keeps it in pageViews, so swiping back reuses the same instance
		 * with its state.
		 */
		@Override
		public void destroyItem(View container, int position,
				Object object) {
			((ViewPager)container).removeView(getPageView(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(getPageView(position));
			return pageViews[position];
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved and restoreState ignores its input, so pages are rebuilt from the
			// arrays after recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// The dot row is hidden on the last page; INVISIBLE keeps its space in the layout.
		if(position == indicatorDots.length - 1){
			indicatorLayout.setVisibility(View.INVISIBLE);
		}else{
			indicatorLayout.setVisibility(View.VISIBLE);
		}
		for(int i=0;i<indicatorDots.length;i++){
			// Re-applied on every pass, while only the other dots are reset to default, leaving
			// exactly one selected.
			indicatorDots[position].setBackgroundResource(R.drawable.shape_oval_guide_selected);
			if(position != i){
				indicatorDots[i].setBackgroundResource(R.drawable.shape_oval_guide_default);
			}
		}
	}
	
	public View getPageView(int position){
		// Returning the cached page means instantiateItem and destroyItem always see the same view
		// object for a position.
		if(pageViews[position] != null){
			return pageViews[position];
		}
		pageViews[position] = new GuideItemView(this);
		// With five pages this is position 3; a stored BindingApp replaces its title, description
		// and image with banner content.
		if(position == indicatorDots.length - 2){
			BindingApp app = BindingApp.findFirstPic(this);
			if(app != null){
				pageViews[position].titleText.setTextColor(getResources().getColor(textColors[position]));
				pageViews[position].titleText.setText(app.text1);
				pageViews[position].descText.setTextColor(getResources().getColor(textColors[position]));
				pageViews[position].descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				pageViews[position].descText.setText(app.text2);
				ImageLoaderUtil.displayImage(app.picUrl, pageViews[position].contentImage);
				
				// The description text doubles as the toggle, with the check icon drawn to its
				// left.
				agreeText = pageViews[position].descText;
				// The toggle starts checked only when NetworkUtils.getNetworkType returns 1.
				agreeChecked = NetworkUtils.getNetworkType(this) == 1;
				updateAgreeDrawable();
				agreeText.setOnClickListener(new GuideToggleClickListener(this));
			}else{
				pageViews[position].titleText.setTextColor(getResources().getColor(textColors[position]));
				pageViews[position].titleText.setText(titles[position]);
				pageViews[position].descText.setTextColor(getResources().getColor(textColors[position]));
				pageViews[position].descText.setText(descriptions[position]);
				pageViews[position].contentImage.setImageResource(guideImages[position]);
			}
		}else if(position == indicatorDots.length - 1){
			pageViews[position].contentImage.setImageResource(guideImages[position]);
			((RelativeLayout.LayoutParams)pageViews[position].contentLayout.getLayoutParams()).bottomMargin = buttonBottomMargin;
			pageViews[position].contentLayout.requestLayout();
			pageViews[position].hintText.setVisibility(View.VISIBLE);
			pageViews[position].contentLayout.setVisibility(View.VISIBLE);
			pageViews[position].contentLayout.setOnClickListener(new GuideDoneClickListener(this));
		}else{
			pageViews[position].titleText.setTextColor(getResources().getColor(textColors[position]));
			pageViews[position].titleText.setText(titles[position]);
			pageViews[position].descText.setTextColor(getResources().getColor(textColors[position]));
			pageViews[position].descText.setText(descriptions[position]);
			pageViews[position].contentImage.setImageResource(guideImages[position]);
		}
		return pageViews[position];
	}
	
	/**
	 * Swaps the check icon on agreeText, so it must follow the assignment of agreeText in
	 * getPageView.
	 */
	protected void updateAgreeDrawable(){
		Drawable left = null;
		if(agreeChecked){
			left = getResources().getDrawable(R.drawable.ic_guide_checked);
		}else{
			left = getResources().getDrawable(R.drawable.ic_guide_unchecked);
		}
		int size = ToastHelper.dpToPx(this, 16.0F);
		// setCompoundDrawables draws with the drawable's own bounds, so without this the icon
		// would have zero size.
		left.setBounds(0, 0, size, size);
		agreeText.setCompoundDrawablePadding(ToastHelper.dpToPx(this, 3.0F));
		agreeText.setCompoundDrawables(left, null, null, null);
	}
	
	/**
	 * Accepts two link forms in downloadUrl: an app-scheme download link whose query carries url,
	 * name, app_id and package, or a plain http(s) address. Any other link, an empty link or a
	 * null app does nothing.
	 */
	protected void openBannerLink(BindingApp app){
		if(app == null || TextUtils.isEmpty(app.downloadUrl)){
			return;
		}
		if(app.downloadUrl.startsWith("valbelix://app.example/download")){
			Uri uri = Uri.parse(app.downloadUrl);
			String downloadUrl = uri.getQueryParameter("url");
			String name = uri.getQueryParameter("name");
			String appId = uri.getQueryParameter("app_id");
			String identifier = uri.getQueryParameter("package");
			
			// A router link without a url parameter is ignored and not logged.
			if(!TextUtils.isEmpty(downloadUrl)){
				Map<String, String> map = new HashMap<String, String>();
				// Logs the full router link, not the extracted download address.
				map.put("router", app.downloadUrl);
				Analytics.trackEvent(this, "router_download", map);
				App app2 = new App();
				app2.name = name;
				app2.downloadUrl = downloadUrl;
				app2.appId = appId;
				app2.identifier = identifier;
				AppDownloader.getInstance().handleAppClick(this, app2);
			}
		}else if(app.downloadUrl.startsWith("http")){
			App app2 = new App();
			app2.name = app.name;
			app2.downloadUrl = app.downloadUrl;
			app2.identifier = app.packageName;
			AppDownloader.getInstance().handleAppClick(this, app2);
		}
	}
}
