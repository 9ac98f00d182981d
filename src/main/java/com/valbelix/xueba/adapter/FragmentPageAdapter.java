package com.valbelix.xueba.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per PageInfo: the fragment class is instantiated with the page's arguments, and the
 * title is what the tab indicator shows. The list is read live, so a caller that changes it calls
 * notifyDataSetChanged.
 */
public class FragmentPageAdapter extends FragmentPagerAdapter {

	private final Context context;
	private final List<PageInfo> pages;

	public FragmentPageAdapter(Context context, FragmentManager fm, List<PageInfo> pages) {
		super(fm);
		this.context = context;
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		PageInfo page = pages.get(position);
		return Fragment.instantiate(context, page.cls.getName(), page.args);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pages.get(position).title;
	}

	public static class PageInfo {
		public final Class<? extends Fragment> cls;
		public final Bundle args;
		public final String title;

		public PageInfo(Class<? extends Fragment> cls, Bundle args, String title) {
			this.cls = cls;
			this.args = args;
			this.title = title;
		}
	}
}
