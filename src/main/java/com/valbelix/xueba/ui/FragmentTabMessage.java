/*
 * Builds the messages tab view once and reuses it across onCreateView calls. Five PageInfo entries
 * feed a FragmentPageAdapter inside a ViewPager, which an indicator drives, and a ThemeAttrBinder
 * colours the header and the divider. On resume and whenever this tab is selected, it jumps to the
 * page named by MainActivity.deepLinkTab. A night-mode change re-selects the pager's current page
 * on the indicator.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.FragmentPageAdapter;
import com.valbelix.xueba.adapter.FragmentPageAdapter.PageInfo;
import com.valbelix.xueba.config.FragmentSwitcher.TabListener;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.chat.FragmentChatList;
import com.valbelix.xueba.ui.circle.FragmentMessageCircleList;
import com.valbelix.xueba.ui.circle.FragmentMessageSysList;
import com.valbelix.xueba.ui.photo.FragmentMessagePhotoList;
import com.valbelix.xueba.ui.qa.FragmentMessageQuestionList;
import com.valbelix.xueba.view.TabKnowledgePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages tab: circle, Q&A and chat messages, then photo and system messages, one page each.
 * A deep link opens the page MainActivity.deepLinkTab names (1 circle, 2 Q&A, 3 chat).
 */
public class FragmentTabMessage extends FragmentBaseNightMode implements TabListener {

	protected Context context;
	protected View rootView;
	protected ViewPager viewPager;
	protected TabKnowledgePageIndicator indicator;
	/**
	 * Order matters: the list index is the page index, and openDeepLinkPage maps deep-link values
	 * 1 to 3 onto the first three entries.
	 */
	protected final List<PageInfo> tabs = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		tabs.add(new PageInfo(FragmentMessageCircleList.class, null, "圈子"));
		tabs.add(new PageInfo(FragmentMessageQuestionList.class, null, "问答"));
		tabs.add(new PageInfo(FragmentChatList.class, null, "私信"));
		tabs.add(new PageInfo(FragmentMessagePhotoList.class, null, "照片"));
		tabs.add(new PageInfo(FragmentMessageSysList.class, null, "系统"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated only once per fragment instance; later calls reuse the same pager, indicator
		// and theme bindings.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tab, container, false);
			viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
			// A limit equal to the page count keeps every page's fragment alive, so swiping
			// between pages does not recreate them.
			viewPager.setOffscreenPageLimit(tabs.size());
			viewPager.setAdapter(new FragmentPageAdapter(context, getChildFragmentManager(), tabs));
			indicator = (TabKnowledgePageIndicator) rootView.findViewById(R.id.indicator);
			indicator.setViewPager(viewPager);
			indicator.setCurrentItem(0);
			ThemeAttrBinder rootBinder = new ThemeAttrBinder((ViewGroup) rootView);
			rootBinder.backgroundColor(R.id.list_header_container, R.attr.item_message_post_background);
			rootBinder.backgroundColor(R.id.divide, R.attr.dividing_line_color);
			themeApplier = new ThemeBuilder(this).addSetter(rootBinder).build();
		}
		// A reused view may still be attached to the previous container, and Android refuses to
		// add a view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		openDeepLinkPage();
	}

	@Override
	public void onTabChanged() {
		openDeepLinkPage();
	}

	/**
	 * The circle and Q&A pages reset the flag themselves once they refresh; the chat page does
	 * not, so it is reset here.
	 */
	private void openDeepLinkPage() {
		int page = MainActivity.deepLinkTab;
		// indicator is null until onCreateView has run. Values outside 1 to 3, including 0 after a
		// reset, leave the page alone. Example: deepLinkTab 2 selects index 1, the Q&A page, and
		// the flag stays at 2.
		if (indicator != null && page >= 1 && page <= 3) {
			indicator.setCurrentItem(page - 1);
			if (page == 3) {
				MainActivity.deepLinkTab = 0;
			}
		}
	}

	@Override
	protected void setNightMode(boolean nightMode) {
		super.setNightMode(nightMode);
		if (indicator != null) {
			indicator.setCurrentItem(viewPager.getCurrentItem());
		}
	}
}
