/*
 * Hosts four FragmentFavor pages in a ViewPager with a tab indicator. The pages carry
 * "extra_favor_mode" 0 to 3 in that order, so page index and mode are equal. The root view is
 * inflated once and handed back on later onCreateView calls. setNightMode re-applies the theme,
 * and refreshCurrentTab asks the visible page to reload its favors.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.FragmentPageAdapter;
import com.valbelix.xueba.adapter.FragmentPageAdapter.PageInfo;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.FragmentBaseNightMode;
import com.valbelix.xueba.view.TabKnowledgePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class FragmentFavorTab extends FragmentBaseNightMode{

	protected Context context;
	protected ViewPager viewPager;
	protected TabKnowledgePageIndicator indicator;
	protected View rootView;
	protected FragmentPageAdapter pagerAdapter;
	/**
	 * Filled in onCreate; list order sets the page order, so index 0 is mode 0 and index 3 is mode
	 * 3.
	 */
	protected List<PageInfo> tabs = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		Bundle data0 = new Bundle();
		data0.putInt("extra_favor_mode", 0);
		tabs.add(new PageInfo(FragmentFavor.class, data0, "全部"));
		Bundle data1 = new Bundle();
		data1.putInt("extra_favor_mode", 1);
		tabs.add(new PageInfo(FragmentFavor.class, data1, "话题"));
		Bundle data2 = new Bundle();
		data2.putInt("extra_favor_mode", 2);
		tabs.add(new PageInfo(FragmentFavor.class, data2, "知识"));
		Bundle data3 = new Bundle();
		data3.putInt("extra_favor_mode", 3);
		tabs.add(new PageInfo(FragmentFavor.class, data3, "问题"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call builds the pager and indicator. Later calls return the same view
		// with its state kept.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_tab,container, false);
			viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
			// The pages are nested inside this fragment, so they are managed by the child fragment
			// manager.
			pagerAdapter = new FragmentPageAdapter(context,getChildFragmentManager(), tabs);
			viewPager.setAdapter(pagerAdapter);
			indicator = (TabKnowledgePageIndicator) rootView.findViewById(R.id.indicator);
			indicator.setViewPager(viewPager);
			indicator.setCurrentItem(0);
			// The theme bindings are built only after rootView exists, because the binder looks up
			// views inside it.
			applyTheme();
		}
		
		// the view is reused, so detach it from a previous parent first
		ViewGroup parent = (ViewGroup)rootView.getParent();
		if(parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void setNightMode(boolean isNightMode) {
		// themeApplier stays null until the view is first built, so night-mode calls made before
		// that do nothing.
		if(themeApplier != null){
			if(isNightMode){
				themeApplier.applyTheme(R.style.NightTheme);
			}else{
				themeApplier.applyTheme(R.style.DayTheme);
			}
			// Sets the indicator to the pager's current page again once the new theme has been
			// applied.
			indicator.setCurrentItem(viewPager.getCurrentItem());
		}
	}
	
	private void applyTheme(){
		ThemeAttrBinder rootBinder = new ThemeAttrBinder((ViewGroup) rootView);
		rootBinder.backgroundColor(R.id.list_header_container, R.attr.item_message_post_background);
		rootBinder.backgroundColor(R.id.divide, R.attr.dividing_line_color);

		themeApplier = new ThemeBuilder(this)
				.addSetter(rootBinder).build();
	}
	
	public void refreshCurrentTab(){
		if(viewPager != null){
			// tag given to page fragments by the pager adapter
			Fragment currentPageFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + viewPager.getCurrentItem());
			if(currentPageFragment != null && currentPageFragment instanceof FragmentFavor){
				((FragmentFavor)currentPageFragment).loadFavors();
			}
		}
	}
	
}
