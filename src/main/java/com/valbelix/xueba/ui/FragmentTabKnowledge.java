/*
 * Builds a ViewPager of knowledge channels from a JSON array stored in preferences, falling back
 * to the "text/channels" asset. Entries of type "0" become FragmentData pages with no arguments,
 * and all others become FragmentNews pages carrying their Page under "extra_page". The selected
 * index is restored from "index_knowledge" when the view is built and saved back in onDestroy. A
 * tab change is passed on to the child fragment currently shown.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.FragmentPageAdapter;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.entity.Page;
import com.valbelix.xueba.ui.knowledge.FragmentData;
import com.valbelix.xueba.ui.knowledge.FragmentNews;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.view.TabKnowledgePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentTabKnowledge extends CommonBaseFragment implements
		ViewPager.OnPageChangeListener, FragmentSwitcher.TabListener {
	protected Context context;
	protected ViewPager viewPager;

	/**
	 * Filled in onCreate before onCreateView hands it to the adapter, so the pages must be loaded
	 * before the view is built.
	 */
	protected List pages = new ArrayList();
	protected FragmentPageAdapter pageAdapter;
	protected int currentIndex;
	protected View rootView;

	protected TabKnowledgePageIndicator indicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loadChannels();
	}

	/**
	 * Appends to pages without clearing it, so each call adds to what is already there. A JSON
	 * error stops the loop at that entry and keeps the pages added before it.
	 */
	public void loadChannels() {
		String json = PreferenceHelper.getInstance(context).getString(
				"channel_content", null);
		if (json == null) {
			json = AppUtils.readAssetText(context, "text/channels");
		}
		if (json != null) {
			try {
				JSONArray array = new JSONArray(json);
				int size = array.length();
				for (int i = 0; i < size; i++) {
					Page entry = new Page(array.getJSONObject(i));
					Class<? extends Fragment> cls;
					Bundle args = null;
					if ("0".equals(entry.type)) {
						cls = FragmentData.class;
					} else {
						cls = FragmentNews.class;
						args = new Bundle();
						args.putParcelable("extra_page", entry);
					}
					pages.add(new FragmentPageAdapter.PageInfo(cls, args,
							entry.title));
				}
			} catch (JSONException e) {
			}
		}
		// Defaults to page 1 when no index has been saved.
		currentIndex = PreferenceHelper.getInstance(context).getInt(
				"index_knowledge", 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tab_knowledge,
					container, false);
			viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
			pageAdapter = new FragmentPageAdapter(context,
					getChildFragmentManager(), this.pages);
			viewPager.setAdapter(pageAdapter);
			indicator = (TabKnowledgePageIndicator) rootView.findViewById(R.id.indicator);
			indicator.setViewPager(viewPager);
			indicator.setOnPageChangeListener(this);
			// Set after setViewPager, so the indicator can move the pager to the restored page.
			indicator.setCurrentItem(currentIndex);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log("FragmentKnowledge", "=======onActivityResult=======");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceHelper.getInstance(context).putInt("index_knowledge",
				currentIndex);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Tracking the selection here is what lets onDestroy persist it.
		currentIndex = position;
	}

	@Override
	public void onTabChanged() {
		if (viewPager == null) {
			return;
		}
		// Builds the tag form FragmentPagerAdapter gives its fragments, that is the pager's view
		// id followed by the item position. If no fragment carries that tag, nothing happens.
		String name = "android:switcher:" + R.id.viewpager + ":"
				+ viewPager.getCurrentItem();
		Fragment fragment = getChildFragmentManager().findFragmentByTag(name);
		if (fragment != null) {
			if (fragment instanceof FragmentSwitcher.TabListener) {
				((FragmentSwitcher.TabListener) fragment).onTabChanged();
			}
		}
	}
}
