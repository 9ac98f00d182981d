/*
 * Shows the forum tab as a pull-to-refresh list holding two group rows, the user's forums and the
 * recommended forums, read from the local circle database. On first view creation it sets up the
 * list and an add-circle footer, then starts ForumGroupLoadTask, which queries both groups and
 * publishes each to the adapter as soon as it is read. When that task finishes, it triggers a
 * pull-to-refresh. Forum changes re-query the database through ForumAdapter.refresh, and forum
 * clicks in either group are sent back to onForumClick.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.FragmentSwitcher.TabListener;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.request.task.ForumSyncTask;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.ForumGroupView;
import com.valbelix.xueba.view.ForumGroupView.OnForumItemClickListener;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab fragment that also receives forum clicks from each ForumGroupView row.
 */
public class FragmentTabForum extends FragmentBaseNightMode implements OnClickListener, TabListener, OnForumItemClickListener {
	protected Context context;
	protected View rootView;
	protected TitleView titleView;
	protected PullToRefreshListView pullListView;
	protected ListView contentList;
	protected View footerView;
	protected View addButton;

	protected ForumAdapter adapter;
	protected ForumSyncTask forumLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Built once and reused; later calls only detach the cached tree from its old parent
		// before returning it.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_pull_list, container, false);
			titleView = (TitleView) rootView.findViewById(R.id.title);
			titleView.rightButton.setVisibility(View.VISIBLE);
			titleView.rightButton.setImageResource(R.drawable.ic_menu_add);
			titleView.setOnRightClickListener(new ForumCircleClickListener(this));
			titleView.leftButton.setVisibility(View.INVISIBLE);
			titleView.setTitle(R.string.title_circle);
			titleView.titleText.setOnClickListener(this);

			pullListView = (PullToRefreshListView) rootView.findViewById(R.id.listview);
			pullListView.setPullToRefreshOverScrollEnabled(false);
			pullListView.setScrollingWhileRefreshingEnabled(true);
			pullListView.setViewPagerScroll(true);
			pullListView.setOnRefreshListener(new ForumRefreshListener(this));
			contentList = pullListView.getRefreshableView();
			// Any exception from turning off overscroll is swallowed, leaving the list's default
			// overscroll.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					contentList.setOverScrollMode(View.OVER_SCROLL_NEVER);
				} catch (Exception e) {
				}
			}
			contentList.setDividerHeight(0);
			contentList.setCacheColorHint(0);
			contentList.setDivider(null);
			contentList.setFadingEdgeLength(0);
			// The footer is added before setAdapter; older ListView versions reject addFooterView
			// once an adapter is set.
			setupFooter();

			adapter = new ForumAdapter(context);
			contentList.setAdapter(adapter);

			ForumGroupLoadTask forumGroupLoadTask = new ForumGroupLoadTask();
			forumGroupLoadTask.execute();

			applyThemeColors();
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null)
			parent.removeView(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Title text taps jump the list back to the top.
		switch (v.getId()) {
		case R.id.title_txt:
			if (contentList != null)
				contentList.smoothScrollToPosition(0, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onTabChanged() {
		if (contentList != null) {
			if (contentList.getFirstVisiblePosition() > 20) {
				contentList.setSelection(0);
			} else {
				contentList.smoothScrollToPosition(0);
			}
		}
	}

	/**
	 * Each call builds and starts a new sync task and replaces the reference held in forumLoader.
	 */
	public void refresh() {
		forumLoader = new ForumSyncTask(context, 3);
		forumLoader.setCallback(new ForumLoadCallback(this));
		forumLoader.execute();
	}

	/**
	 * Always reports two rows: position 0 renders the user's forums and position 1 the recommended
	 * ones, each as a whole list inside one ForumGroupView.
	 */
	class ForumAdapter extends BaseAdapter {
		private Context context;
		private List<Forum> myForums;
		private List<Forum> recommendedForums;

		public ForumAdapter(Context context) {
			this.context = context;
			myForums = new ArrayList<Forum>();
			recommendedForums = new ArrayList<Forum>();
		}

		/**
		 * Uses the same queries and sort orders as ForumGroupLoadTask: group 1 newest id first,
		 * group 2 oldest id first.
		 */
		public void refresh() {
			setMyForums(DaoProvider.getCircleDao(context).queryForums(1, "_id DESC"));
			setRecommendedForums(DaoProvider.getCircleDao(context).queryForums(2, "_id ASC"));
		}

		/**
		 * Copies into the adapter's own list, so a null argument just leaves the group empty.
		 */
		public void setMyForums(List<Forum> myForums) {
			this.myForums.clear();
			if (myForums != null)
				this.myForums.addAll(myForums);
			notifyDataSetChanged();
		}

		public void setRecommendedForums(List<Forum> recommendedForums) {
			this.recommendedForums.clear();
			if (recommendedForums != null)
				this.recommendedForums.addAll(recommendedForums);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return getForum(position);
		}

		public Forum getForum(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ForumGroupView v = null;
			// Recycled rows are always ForumGroupViews, since this adapter creates no other row
			// type.
			if (convertView == null) {
				v = new ForumGroupView(context);
				convertView = v;
			} else {
				v = (ForumGroupView) convertView;
			}
			if (position == 0) {
				v.setData("我的圈子", myForums, 1);
			} else if (position == 1) {
				v.setData("推荐的圈子", recommendedForums, 2);
			}
			v.setOnForumItemClickListener(FragmentTabForum.this);
			return convertView;
		}
	}

	/**
	 * Inflated with no parent, so the footer's own root layout parameters are not used.
	 */
	private void setupFooter() {
		LayoutInflater inflater = LayoutInflater.from(context);
		footerView = inflater.inflate(R.layout.item_circle_add, null);
		addButton = footerView.findViewById(R.id.item_circle_add_textview);
		addButton.setOnClickListener(new ForumCircleLaunchListener(this));
		contentList.addFooterView(footerView);
		footerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads both forum groups and publishes each one separately, so the user's group can appear
	 * before the recommended group is queried.
	 */
	class ForumGroupLoadTask extends ApiRequest<Void, ForumGroup, Void> {
		public long startTime;

		public ForumGroupLoadTask() {
			// Start time is taken when the task is constructed, so the 500 ms check below covers
			// construction, both queries and delivery.
			startTime = System.currentTimeMillis();
		}

		@Override
		protected Void doInBackground() {
			ForumGroup myForumGroup = new ForumGroup();
			myForumGroup.forums = DaoProvider.getCircleDao(context).queryForums(1, "_id DESC");
			myForumGroup.groupType = 1;
			publishProgress(myForumGroup);

			ForumGroup recommendForumGroup = new ForumGroup();
			recommendForumGroup.forums = DaoProvider.getCircleDao(context).queryForums(2, "_id ASC");
			recommendForumGroup.groupType = 2;
			publishProgress(recommendForumGroup);
			return null;
		}

		@Override
		protected void onPostExecute(Void x) {
			super.onPostExecute(x);
			// A load slower than 500 ms starts the pull-to-refresh at once; a faster one hands the
			// list to UiUtil.refreshDelayed.
			if (System.currentTimeMillis() - startTime > 500)
				pullListView.setRefreshing(true);
			else
				UiUtil.refreshDelayed(pullListView);
		}

		@Override
		protected void onProgressUpdate(ForumGroup[] forumGroups) {
			// Only the first published group is used; its groupType picks which adapter list it
			// replaces.
			if (adapter != null && forumGroups != null && forumGroups.length > 0 && forumGroups[0] != null) {
				ForumGroup forumGroup = forumGroups[0];
				if (forumGroup.groupType == 1) {
					adapter.setMyForums(forumGroup.forums);
				} else if (forumGroup.groupType == 2) {
					adapter.setRecommendedForums(forumGroup.forums);
				}
			}
		}
	}

    /**
     * groupType 1 marks the user's forums and 2 the recommended ones, as read in onProgressUpdate.
     */
    public static class ForumGroup {
		public int groupType;
		public List<Forum> forums;
	}

	/**
	 * Binds theme attributes for the root tree, the list's rows and the footer with separate
	 * binders, then combines them into themeApplier.
	 */
	public void applyThemeColors() {
		ThemeAttrBinder rootBinder = new ThemeAttrBinder((ViewGroup)rootView);
		rootBinder.bindBackgroundColor(R.id.title, R.attr.title_background_color);
		rootBinder.bindBackgroundColor(R.id.listview, R.attr.page_background_color);

		ThemeAttrBinder listBinder = new ThemeAttrBinder(contentList);
		listBinder.bindBackgroundDrawable(R.id.item_listview_title, R.attr.page_background_color);
		listBinder.bindTextColor(R.id.item_listview_title, R.attr.item_text_color);
		listBinder.bindBackgroundDrawable(R.id.item_circle_add_view, R.attr.item_list_bg_color);
		listBinder.bindBackgroundDrawable(R.id.ll_listview_gridview, R.attr.item_background_drawable);

		ThemeAttrBinder footerBinder = new ThemeAttrBinder((ViewGroup)footerView);
		footerBinder.bindBackgroundDrawable(R.id.item_circle_add_textview, R.attr.item_list_bg_color);
		footerBinder.bindTextColor(R.id.root, R.attr.item_home_menu_text_color);

		themeApplier = new ThemeBuilder(this)
			.addSetter(rootBinder)
			.addSetter(listBinder)
			.addSetter(footerBinder)
			.build();
	}

	@Override
	public void onForumClick(Forum forum) {
		UiUtil.openForumList(context, 0, forum, "学生圈列表");
	}

	@Override
	protected void onForumChanged() {
		if (adapter != null)
			adapter.refresh();
	}
}
