/*
 * Shows the home feed as a pull-to-refresh list with a header menu of class tabs and a footer that
 * reports paging state. When the view is first built, RecommendTask reads the cached
 * recommendations for the class id saved in preferences, and it starts a pull refresh when the
 * cache is empty, more than an hour old, or a tab change asks for it. HomeLoadTask does the
 * network work. A null or empty channel key replaces the list and refreshes the cache, while a key
 * taken from the last item appends the next page. Both tasks disable tab switching while they run,
 * and the hasMore and loadTask fields gate paging.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.HomeFeedAdapter;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.entity.FeedItem;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.HomeHeadMenu;
import com.valbelix.xueba.view.ListFootView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTabHome extends FragmentBaseNightMode implements
		FragmentSwitcher.TabListener, HomeHeadMenu.OnTabChangeListener {
	/**
	 * Set from getActivity() in onCreate and used by every task and preference lookup, so it is
	 * null before onCreate runs.
	 */
	Context context;

	private View rootView;
	private HomeFeedAdapter adapter;
	private PullToRefreshListView pullToRefreshList;
	ListView listView;
	private HomeHeadMenu headMenu;
	/**
	 * Only loadMore assigns this. The isRunning check there stops two load-more requests from
	 * overlapping.
	 */
	HomeLoadTask loadTask;
	private ListFootView footView;
	/**
	 * Set true after a first-page load and false when a later page returns at most one item. It
	 * decides both whether loadMore runs and which footer state is shown.
	 */
	private boolean hasMore = true;
	private TextView tvRecommend, tvStudy, tvLife, tvEntertainment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view and its widgets are built once and reused each time the fragment's
		// view is recreated, so the adapter, header and first load are not set up twice.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_pull_list_index,
					container, false);

			pullToRefreshList = (PullToRefreshListView) rootView
					.findViewById(R.id.listview);
			pullToRefreshList
					.setOnRefreshListener(new HomeRefreshListener(this));

			listView = pullToRefreshList.getRefreshableView();
			// The API-level check and the empty catch mean that on any failure the list simply
			// keeps its default over-scroll behaviour.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
				} catch (Exception e) {
				}
			}

			headMenu = new HomeHeadMenu(context);
			tvRecommend = (TextView) headMenu.findViewById(R.id.tv_recommend);
			tvStudy = (TextView) headMenu.findViewById(R.id.tv_study);
			tvLife = (TextView) headMenu.findViewById(R.id.tv_life);
			tvEntertainment = (TextView) headMenu
					.findViewById(R.id.tv_enterainment);
			// Header and footer are added before setAdapter, which older Android versions require.
			// They also shift list positions by one relative to adapter indices.
			listView.addHeaderView(headMenu);
			headMenu.setOnTabChangeListener(this);
			headMenu.refreshState();

			footView = new ListFootView(context);
			listView.addFooterView(footView);

			adapter = new HomeFeedAdapter(context);
			listView.setAdapter(adapter);

			listView.setOnScrollListener(new HomeScrollListener(this));

			// Defaults to class 0 when no class has been saved yet.
			int classId = PreferenceHelper.getInstance(context).getInt(
					"selected_class_id", 0);
			headMenu.setSelectedClass(classId);
			headMenu.stopAnimation();

			// refresh=false, so RecommendTask decides from the cache's age and size whether to go
			// to the network.
			new RecommendTask(classId, false).execute();

			applyThemeAttrs();
		}

		// A reused rootView may still be attached to the previous container, and Android rejects
		// returning a view that already has a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// headMenu is null until onCreateView has run at least once.
		if (headMenu != null) {
			headMenu.refreshState();
			headMenu.loadBanner();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (headMenu != null) {
			headMenu.release();
		}
	}

	@Override
	public void onTabChanged(int classId) {
		// The class id is saved first because HomeLoadTask reads the class from
		// "selected_class_id" in preferences rather than taking it as a parameter.
		PreferenceHelper.getInstance(context).putInt("selected_class_id",
				classId);

		if (listView != null) {
			// When the list is more than 8 rows down, it jumps straight to the top; otherwise it
			// scrolls there smoothly.
			if (listView.getFirstVisiblePosition() > 8) {
				listView.setSelection(0);
			} else {
				listView.smoothScrollToPosition(0);
			}
			// refresh=true shows the new class's cached items at once and then always starts a
			// pull refresh.
			new RecommendTask(classId, true).execute();
		}
	}

	// 切换tab时被调用，同时更新网络数据并刷新
	@Override
	public void onTabChanged() {
		// 响应tab切换事件
		if (listView != null) {
			// Same scroll-to-top rule as the class-change handler, but the saved class is left
			// unchanged and only a refresh is triggered.
			if (listView.getFirstVisiblePosition() > 8) {
				listView.setSelection(0);
			} else {
				listView.smoothScrollToPosition(0);
			}
			UiUtil.refreshDelayed(pullToRefreshList);
		}
	}

	/**
	 * Returns null when json is null or empty or is not a JSON array. If an entry throws partway
	 * through, the items already added are still returned. For example, [{type 4, no apps}, {type
	 * 1}] yields a list holding only the type 1 item.
	 */
	private List parseList(String json) {
		List list = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray array = new JSONArray(json);
				int size = array.length();
				list = new ArrayList(size);

				boolean bbkMarket = false;
				String um = AppUtils.getOwnMetaData(context, "UMENG_CHANNEL");
				if (!TextUtils.isEmpty(um)) {
					if ("bbk".equals(um)) {
						bbkMarket = true;
					}
				}
				for (int i = 0; i < size; i++) {
					JSONObject jsonConfig = array.optJSONObject(i);
					if (jsonConfig != null) {
						FeedItem item = new FeedItem(context, jsonConfig);

						// Type 4 entries are dropped on the "bbk" channel or when they carry no
						// apps. Type 6 entries are dropped when their ads list is null or empty.
						if (item.type == 4
								&& (bbkMarket || item.apps == null)) {
							continue;
						}
						if (item.type == 6
								&& (item.ads == null || item.ads.size() == 0)) {
							continue;
						}
						list.add(item);
					}
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	// 从网络加载首页推荐，channelKey为空时刷新第一页，否则加载更多
	class HomeLoadTask extends BaseApiTask {
		/**
		 * Null or empty means load the first page. Otherwise it holds the last shown item's last
		 * value as text, and that value is sent as the paging key.
		 */
		private String channelKey;

		public HomeLoadTask(Context c, String key) {
			super(c);
			channelKey = key;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Forwards the untyped callback to the ApiResult overload below.
			onPostExecute((ApiResult) result);
		}

		@Override
		protected Object doInBackground() {
			return loadHome();
		}

		@Override
		protected void onProgressUpdate(Object[] progress) {
			// Sends publishProgress() calls to the Void overload, which stops the header
			// animation.
			onProgressUpdate(new Void[progress.length]);
		}

		/**
		 * Runs two independent requests. The hot-post request's failures are swallowed and never
		 * affect the result. The recommendation request alone decides the returned ApiResult.
		 */
		protected ApiResult loadHome() {
			// 加载热门话题, 无需关心回调
			try {
				ForumApi forumApi = new ForumApi(context);
				JSONObject json = forumApi.getHotPosts().getJson();
				// A null result from parseResponse is treated as success. Any non-null value is
				// passed back unchanged at the end as the failure result.
				ApiResult result = parseResponse(json);
				if (result == null) {
					String hots = json.getJSONObject("data")
							.getJSONArray("posts").toString();
					PreferenceHelper.getInstance(context)
							.putString("hot_post", hots);
					publishProgress();
				}
			} catch (Exception e) {
			}

			try {
				StudyApi api = new StudyApi(context);
				int classId = PreferenceHelper.getInstance(context).getInt(
						"selected_class_id", 0);
				JSONObject json = api.getRecommends(channelKey, classId).getJson();
				ApiResult result = parseResponse(json);
				if (result == null) {
					String recommends = json.getJSONObject("data").getString(
							"recommends");
					List<FeedItem> news = parseList(recommends);
					// parseList returns null for an empty or unparsable recommends string, which
					// is reported as type 1.
					if (news == null) {
						return ApiResult.of(1);
					}
					// Only a first-page load caches the raw JSON, keyed per class. The timestamp
					// key must keep the exact spelling that RecommendTask reads back.
					if (TextUtils.isEmpty(channelKey)) {
						PreferenceHelper.getInstance(context).putString(
								"home_recommend_new" + classId, recommends);
						PreferenceHelper.getInstance(context).putLong(
								"home_recommned_time",
								System.currentTimeMillis());
					}
					// optString yields an empty string when the banner is absent, and the banner
					// is stored for load-more pages as well.
					String banner = json.getJSONObject("data").optString("banner");
					PreferenceHelper.getInstance(context).putString("honme_banner", banner);
					// Type 0 with the parsed list as data is the only case onPostExecute treats as
					// success.
					return ApiResult.of(0, null, news);
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return ApiResult.of(1);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The footer spinner is shown only for load-more requests. Tabs stay locked until
			// onPostExecute unlocks them.
			if (!TextUtils.isEmpty(channelKey))
				footView.showLoading();
			headMenu.setTabCheckable(false);
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);

			// On failure the adapter is left as it was, but the refresh indicator, footer and tabs
			// are still reset below.
			if (result.type == 0) {
				List<FeedItem> feeds = (List<FeedItem>) result.data;
				if (TextUtils.isEmpty(channelKey)) {
					adapter.refresh(feeds);
					headMenu.loadBanner();
					hasMore = true;
				} else {
					adapter.addItems(feeds);
					// A page of 0 or 1 items ends paging. For example, a load-more returning 1
					// item sets hasMore to false, so the footer switches to "no more".
					if (feeds.size() <= 1) {
						hasMore = false;
					}
				}
			}

			pullToRefreshList.onRefreshComplete();
			if (hasMore) {
				footView.showLoading();
			} else {
				footView.showNoMore();
			}
			headMenu.setTabCheckable(true);
		}

		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
			headMenu.stopAnimation();
		}
	}

	final void loadMore() {
		// Needs more pages, a non-empty adapter so there is a last item, and no load-more task
		// still running.
		if (hasMore && adapter.getCount() > 0
				&& (loadTask == null || !loadTask.isRunning())) {
			String last = null;
			// The index is an adapter index, so the header row does not offset it.
			FeedItem item = (FeedItem) adapter.getItem(adapter.getCount() - 1);
			if (item != null) {
				logger.log(item);
				// If the last item is null, last stays null, and HomeLoadTask then reloads the
				// first page instead of appending.
				last = String.valueOf(item.last);
			}
			loadTask = new HomeLoadTask(context, last);
			loadTask.execute();
		}
	}

	/**
	 * Reads cached recommendations for one class in the background, shows them, and then decides
	 * whether a network refresh is needed.
	 */
	class RecommendTask extends ApiRequest {
		public int classId;
		public boolean refresh;

		public RecommendTask(int classId, boolean refresh) {
			this.classId = classId;
			this.refresh = refresh;
		}

		@Override
		protected Object doInBackground() {
			return loadRecommend();
		}

		@Override
		protected void onPostExecute(Object data) {
			onRecommendLoaded((List<FeedItem>) data);
		}

		protected List loadRecommend() {
			String json = PreferenceHelper.getInstance(context).getString(
					"home_recommend_new" + classId, null);
			return parseList(json);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			headMenu.setTabCheckable(false);
		}

		/**
		 * A null list clears the adapter. For example, a cache saved 30 minutes ago gives
		 * 1,800,000 ms, which is below 3,600,000, so there is no refresh and tabs unlock here.
		 * Math.abs makes a timestamp in the future count as stale too.
		 */
		protected void onRecommendLoaded(List<FeedItem> items) {
			// The base class's post-execute still runs, even though the overridden onPostExecute
			// routes here.
			super.onPostExecute(items);
			if (items == null) {
				adapter.refresh(new ArrayList());
			} else {
				adapter.refresh(items);
			}

			// In both refresh branches this method leaves tabs locked. HomeLoadTask.onPostExecute
			// is where the shown code unlocks them.
			if (refresh) {
				UiUtil.refreshDelayed(pullToRefreshList);
			} else {
				long lastTime = PreferenceHelper.getInstance(context).getLong(
						"home_recommned_time", 0L);
				// 无数据或刷新时间超过1小时则重新刷新
				if (adapter.getCount() == 0
						|| Math.abs(lastTime - System.currentTimeMillis()) >= 3600000L) {
					UiUtil.refreshDelayed(pullToRefreshList);
				} else {
					headMenu.setTabCheckable(true);
				}
			}
		}
	}

	/**
	 * Binds theme attributes to view ids in three scopes: the header menu, the list rows, and the
	 * page. It combines them into themeApplier, which setNightMode uses. It needs headMenu,
	 * listView and rootView to exist already.
	 */
	private void applyThemeAttrs() {
		ThemeAttrBinder menuBinder = new ThemeAttrBinder(headMenu);
		menuBinder.setBackgroundColorAttr(R.id.linear_home_qa,
				R.attr.item_home_menu_background_color);
		menuBinder.setTextColorAttr(R.id.tv_item1, R.attr.item_home_menu_text_color);
		menuBinder.setBackgroundColorAttr(R.id.linear_home_monitor,
				R.attr.item_home_menu_background_color);
		menuBinder.setTextColorAttr(R.id.tv_item2, R.attr.item_home_menu_text_color);
		menuBinder.setBackgroundColorAttr(R.id.linear_home_todo,
				R.attr.item_home_menu_background_color);
		menuBinder.setTextColorAttr(R.id.tv_item3, R.attr.item_home_menu_text_color);
		menuBinder.setBackgroundColorAttr(R.id.linear_home_more,
				R.attr.item_home_menu_background_color);
		menuBinder.setTextColorAttr(R.id.tv_item4, R.attr.item_home_menu_text_color);
		menuBinder.setBackgroundColorAttr(R.id.linear_home_app,
				R.attr.item_home_menu_background_color);
		menuBinder.setTextColorAttr(R.id.tv_item5, R.attr.item_home_menu_text_color);
		menuBinder.setBackgroundAttr(R.id.ll_bg, R.attr.item_background_drawable);
		menuBinder.setBackgroundAttr(R.id.v_divide3, R.attr.dividing_line_color);
		menuBinder.setBackgroundAttr(R.id.ll_bg2, R.attr.item_background_drawable);
		menuBinder.setBackgroundColorAttr(R.id.tv_recommend, R.attr.item_home_menu_text_background2);
		menuBinder.setTextColorListAttr(R.id.tv_recommend, R.attr.item_home_menu_text_color2);
		menuBinder.setBackgroundColorAttr(R.id.tv_study, R.attr.item_home_menu_text_background2);
		menuBinder.setTextColorListAttr(R.id.tv_study, R.attr.item_home_menu_text_color2);
		menuBinder.setBackgroundColorAttr(R.id.tv_life, R.attr.item_home_menu_text_background2);
		menuBinder.setTextColorListAttr(R.id.tv_life, R.attr.item_home_menu_text_color2);
		menuBinder.setBackgroundColorAttr(R.id.tv_enterainment,
				R.attr.item_home_menu_text_background2);
		menuBinder.setTextColorListAttr(R.id.tv_enterainment, R.attr.item_home_menu_text_color2);
		menuBinder.setBackgroundColorAttr(R.id.item_circle_foot_divide,
				R.attr.item_circle_header_line_bg);
		menuBinder.setBackgroundColorAttr(R.id.item_home_banner, R.attr.item_background_drawable);

		// Ids here refer to views inside adapter rows, found through the ListView.
		ThemeAttrBinder listBinder = new ThemeAttrBinder(listView);
		listBinder.setBackgroundAttr(R.id.ll_bg_home_post, R.attr.item_background_drawable);
		listBinder.setBackgroundAttr(R.id.item_photo_linear, R.attr.item_background_drawable);
		listBinder.setBackgroundAttr(R.id.ll_bg_home_ad3,
				R.attr.item_background_drawable);
		listBinder.setBackgroundAttr(R.id.ll_bg_home_friend_post,
				R.attr.item_background_drawable);
		listBinder.setBackgroundAttr(R.id.ll_bg_home_friend_photo,
				R.attr.item_background_drawable);
		listBinder.setBackgroundAttr(R.id.ll_bg_home_friend_card,
				R.attr.item_background_drawable);
		listBinder.setBackgroundColorAttr(R.id.user_photo_layout, R.attr.item_list_bg_color);
		listBinder.setBackgroundAttr(R.id.item_action_icon, R.attr.item_background_drawable);
		listBinder.setBackgroundAttr(R.id.divide, R.attr.dividing_line_color);
		listBinder.setBackgroundColorAttr(R.id.linearlayout,
				R.attr.item_home_list_content_background);
		listBinder.setBackgroundColorAttr(R.id.item_post_content_area,
				R.attr.item_home_list_content_background);
		listBinder.setBackgroundColorAttr(R.id.item_phoqu_content_area,
				R.attr.item_home_list_content_background);
		listBinder.setBackgroundColorAttr(R.id.item_card_content_area,
				R.attr.item_home_list_content_background);
		listBinder.setTextColorAttr(R.id.item_post_content, R.attr.item_text_color);
		listBinder.setTextColorAttr(R.id.item_post_content_text, R.attr.item_text_color);
		listBinder.setTextColorAttr(R.id.item_phoqu_content_text, R.attr.item_text_color);
		listBinder.setTextColorAttr(R.id.item_card_text, R.attr.item_text_color);
		listBinder.setTextColorAttr(R.id.item_action_text,
				R.attr.item_home_list_photo3_text_color);
		listBinder.setTextColorAttr(R.id.item_app_name, R.attr.item_text_color);
		listBinder.setBackgroundAttr(R.id.item_content_root, R.attr.item_background_drawable);
		listBinder.setTextColorAttr(R.id.item_head_root, R.attr.item_text_color);

		listBinder.setBackgroundAttr(R.id.list_divide,
				R.attr.dividing_line_color);
		listBinder.setBackgroundAttr(R.id.item_question_divide_down,
				R.attr.dividing_line_color);

		ThemeAttrBinder pageBinder = new ThemeAttrBinder(
				(ViewGroup) rootView);
		pageBinder.setBackgroundAttr(R.id.title, R.attr.title_background_color);
		pageBinder.setBackgroundAttr(R.id.listview, R.attr.page_background_color);
		themeApplier = new ThemeManager.ThemeBuilder(this).addSetter(pageBinder)
				.addSetter(menuBinder).addSetter(listBinder).build();
	}

	@Override
	public void setNightMode(boolean isNight) {
		if (themeApplier != null) {
			// Does nothing until applyThemeAttrs has built themeApplier. The four tab labels get
			// 8dp horizontal padding again after each theme change in both modes, because a
			// background change can replace a view's padding.
			int padding = ToastHelper.dipToPx(context, 8.0F);
			if (isNight) {
				themeApplier.applyTheme(R.style.NightTheme);
				getActivity().getWindow().setBackgroundDrawableResource(
						R.color.bg_color_night);
				tvRecommend.setPadding(padding, 0, padding, 0);
				tvStudy.setPadding(padding, 0, padding, 0);
				tvLife.setPadding(padding, 0, padding, 0);
				tvEntertainment.setPadding(padding, 0, padding, 0);

			} else {
				themeApplier.applyTheme(R.style.DayTheme);
				getActivity().getWindow().setBackgroundDrawableResource(
						R.color.bg_color);
				tvRecommend.setPadding(padding, 0, padding, 0);
				tvStudy.setPadding(padding, 0, padding, 0);
				tvLife.setPadding(padding, 0, padding, 0);
				tvEntertainment.setPadding(padding, 0, padding, 0);
			}
			// Existing row views are redrawn so they pick up the new theme.
			if (adapter != null) {
				adapter.refreshPostViews();
			}
		}
	}
}
