package com.valbelix.xueba.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.ExploreGridAdapter;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher.TabListener;
import com.valbelix.xueba.entity.AppList;
import com.valbelix.xueba.entity.AppList.AppItem;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.photo.PhotoFeedListActivity;
import com.valbelix.xueba.ui.study.TodoActivity;
import com.valbelix.xueba.ui.tools.AlarmsActivity;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.UrlRouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab fragment that serves as the click listener for its fixed rows and for every generated app
 * row, and as a tab listener whose tab-change callback does nothing.
 */
public class FragmentTabExplore extends FragmentBaseNightMode implements OnClickListener, TabListener {
	protected Activity activity;
	/**
	 * Built once in onCreateView and kept for the fragment's lifetime, so later onCreateView calls
	 * return the same tree instead of inflating a new one.
	 */
	protected View rootView;
	private TextView photoText;
	private ImageView photoImage;
	private ImageView photoDot;

	protected LinearLayout groupRoot;
    private GridView gridView;
    ExploreGridAdapter adapter;

	protected ExploreBroadcastReceiver exploreReceiver;

	/**
	 * Registers the receiver here, before any view exists, so broadcasts can arrive while view
	 * fields are still null; the loaders check for that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();

		exploreReceiver = new ExploreBroadcastReceiver();
		exploreReceiver.register();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the first call builds the tree and loads data; later calls reuse it with its
		// current contents.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tab_explore, container, false);

			rootView.findViewById(R.id.item_explore_photo).setOnClickListener(this);
			rootView.findViewById(R.id.item_explore_todo).setOnClickListener(this);
			rootView.findViewById(R.id.item_explore_hint).setOnClickListener(this);
			rootView.findViewById(R.id.item_explore_sleep).setOnClickListener(this);
			rootView.findViewById(R.id.item_explore_getup).setOnClickListener(this);
			photoText = (TextView) rootView.findViewById(R.id.item_explore_photo_text);
			photoImage = (ImageView) rootView.findViewById(R.id.item_explore_photo_image);
			photoDot = (ImageView) rootView.findViewById(R.id.item_explore_photo_image_dot);
			groupRoot = (LinearLayout) rootView.findViewById(R.id.group_root);

			gridView = (GridView) rootView.findViewById(R.id.fragment_tab_explore_gridview);
			adapter = new ExploreGridAdapter(activity);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new ExploreItemClickListener(this));

			// The photo entry and groups need their view fields set above, and the grid loader
			// needs the adapter created above.
			refreshPhotoEntry();
			loadExploreItems();
			loadTopUsers();

			applyThemeColors();
		}

		// A view may have only one parent, so the cached tree is detached from the container it
		// was last attached to before it is handed back.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null)
			parent.removeView(rootView);

		return rootView;
	}

	@Override
	public void onTabChanged() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_explore_getup:
			openGetUpAlarm();
			break;
		case R.id.item_explore_hint:
			openStudyAlarm();
			break;
		case R.id.item_explore_photo:
			startActivity(new Intent(activity, PhotoFeedListActivity.class));
			Analytics.trackEvent(activity, "item_click_photo");
			break;
		case R.id.item_explore_sleep:
			openSleepAlarm();
			break;
		case R.id.item_explore_todo: {
			startActivity(new Intent(activity, TodoActivity.class));
			Analytics.trackEvent(activity, "item_click_todo");
			break;
		}
		// Rows built by addItemView use this fragment as their listener; only a view whose tag is
		// an AppItem is acted on here.
		case R.id.item_explore_dashboard: {
			Object tag = v.getTag();
			if (tag != null && tag instanceof AppItem) {
				AppItem appItem = (AppItem) tag;
				// Routers starting with the download prefix get an extra download event before
				// routing; every app row click then also logs its name as the category.
				if (appItem.router != null && appItem.router.startsWith("valbelix://app.example/download")) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("from", "发现");
					Analytics.trackEvent(activity, "click_download_app", params);
				}
				UrlRouter.routeUrl(activity, appItem.router, "发现");

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("category", appItem.name);
				Analytics.trackEvent(activity, "explore_item_click", params);
			}
			break;
		}
		}
	}

    /**
     * Unlike the get-up and study alarms, the sleep alarm needs a valid session; without one, a
     * login hint is shown and no activity starts.
     */
    public void openSleepAlarm() {
    	if (AccountManager.getInstance(activity).isSessionValid()) {
    		Intent intent = new Intent(activity, AlarmsActivity.class);
    		intent.putExtra("extra_alarm_type", 1);
    		startActivity(intent);
    		Analytics.trackEvent(activity, "item_click_sleep");
    	} else {
    		DialogUtils.showLoginHint(activity);
    	}
    }

    /**
     * Each alarm entry opens the same activity and tells them apart only by the extra_alarm_type
     * value: 1 sleep, 2 get-up, 3 study.
     */
    public void openGetUpAlarm() {
    	Intent intent = new Intent(activity, AlarmsActivity.class);
		intent.putExtra("extra_alarm_type", 2);
		startActivity(intent);
		Analytics.trackEvent(activity, "item_click_getup");
    }

    public void openStudyAlarm() {
    	Intent intent = new Intent(activity, AlarmsActivity.class);
		intent.putExtra("extra_alarm_type", 3);
		startActivity(intent);
		Analytics.trackEvent(activity, "item_click_alarmstudy");
    }

    /**
     * Returns early when called from a broadcast before onCreateView has found the views.
     */
    public void refreshPhotoEntry() {
    	if (photoText == null)
    		return;

    	// The cached photo is a JSON object string; an empty or missing value hides all three
    	// photo views.
    	String result = PreferenceHelper.getInstance(activity).getString("hot_feedphoto", null);
		if (!TextUtils.isEmpty(result)) {
			try {
				FeedPhoto feedPhoto = new FeedPhoto(new JSONObject(result));
				// With no tags the caption keeps whatever visibility and text it had before.
				if (feedPhoto.tags != null && feedPhoto.tags.length > 0) {
					photoText.setVisibility(View.VISIBLE);
					photoText.setText(feedPhoto.tags[0].name);
				}

				// The dot and thumbnail appear only while the hot_feedphoto_new flag is set; the
				// caption depends only on the tags.
				if (PreferenceHelper.getInstance(activity).getBoolean("hot_feedphoto_new", false)) {
					photoDot.setVisibility(View.VISIBLE);
					photoImage.setVisibility(View.VISIBLE);
					ImageLoaderUtil.displayImage(feedPhoto.image.url, photoImage);
				} else {
					photoDot.setVisibility(View.INVISIBLE);
					photoImage.setVisibility(View.INVISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			photoDot.setVisibility(View.INVISIBLE);
			photoImage.setVisibility(View.INVISIBLE);
			photoText.setVisibility(View.INVISIBLE);
		}
    }

    public void refreshTopUsers() {

	    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (exploreReceiver != null)
			exploreReceiver.unregister();
	}

	/**
	 * Rebuilds every group from preferences; it runs at startup, on the EXPLORE_NEW broadcast and
	 * after a theme switch.
	 */
	private void loadExploreItems() {
		if (groupRoot == null)
			return;
		// Clearing first keeps repeated calls from stacking duplicate groups.
		groupRoot.removeAllViews();
		String channel = AppUtils.getOwnMetaData(activity, "UMENG_CHANNEL");
		// Only the exact channel value checked here sets removeBaidu, which is passed to each
		// AppList as it is built.
		boolean removeBaidu = false;
		if (!TextUtils.isEmpty(channel) && "bbk".equals(channel)) {
			removeBaidu = true;
		}
		String result = PreferenceHelper.getInstance(activity).getString("explore_items", null);
		if (!TextUtils.isEmpty(result)) {
			List<AppList> appLists = null;
			try {
				JSONArray jsonArray = new JSONArray(result);
				int size = jsonArray.length();
				appLists = new ArrayList<AppList>(size);
				// The stored value is an array of arrays, one inner array per group; a group whose
				// items come out empty is dropped, and if parsing fails partway the groups parsed
				// before the failure are still shown.
				for (int i = 0; i < size; i++) {
					AppList appList = new AppList(jsonArray.getJSONArray(i), removeBaidu, activity);
					if (appList.items != null && appList.items.size() > 0) {
						appLists.add(appList);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// stays null when the stored value is not a JSON array
			if (appLists != null) {
				for (AppList appList : appLists) {
					addGroup(appList);
				}
			}
		}
	}

	/**
	 * Fills the grid from a JSON array of objects, one AppItem each; the adapter is refreshed only
	 * after the whole array parses, so any parse error leaves the grid as it was.
	 */
	private void loadTopUsers() {
		String result = PreferenceHelper.getInstance(activity).getString("explore_items_top", null);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONArray data = new JSONArray(result);
                int length = data.length();
				List<AppItem> topUsers = new ArrayList<>(length);
				for (int i = 0; i < length; i++) {
					AppItem item = new AppItem(data.getJSONObject(i), activity);
					topUsers.add(item);
				}

				adapter.refresh(topUsers);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds one card per group, spaced from the previous card by a top margin taken from the
	 * item_padding_left dimension.
	 */
	public void addGroup(AppList apps) {
		if (apps == null || apps.items == null || apps.items.size() <= 0)
			return;

		LayoutInflater inflater = LayoutInflater.from(activity);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.group_dashboard, groupRoot, false);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) activity.getResources().getDimension(R.dimen.item_padding_left);
		groupRoot.addView(layout, params);

        int size = apps.items.size();
		// Dividers go only between rows: with 3 items, i = 0 and 1 get a divider and i = 2 does
		// not.
		for (int i = 0; i < size; i++) {
            addItemView(layout, apps.items.get(i), i != size-1);
		}
	}

	/**
	 * Row height comes from the item_height dimension; the optional divider is inset on both sides
	 * by the item_padding_left dimension.
	 */
	public void addItemView(LinearLayout layout, AppItem appItem, boolean showDivider) {
        LayoutInflater inflater = LayoutInflater.from(activity);
		View item = inflater.inflate(R.layout.item_explore, layout, false);
		ImageView icon = (ImageView) item.findViewById(R.id.item_explore_icon);
		TextView name = (TextView) item.findViewById(R.id.item_explore_title);
		TextView describe = (TextView) item.findViewById(R.id.item_explore_desc);
		ImageLoaderUtil.displayImage(appItem.icon, icon);
		name.setText(appItem.name);
		describe.setText(appItem.description);
		// onClick reads this tag to find the AppItem to route to.
		item.setTag(appItem);
		item.setOnClickListener(this);
		int rawHeight = (int) activity.getResources().getDimension(R.dimen.item_height);
		layout.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rawHeight));
        if (showDivider) {
            View view = inflater.inflate(R.layout.divide_item, layout, false);
            int height = (int)activity.getResources().getDimension(R.dimen.item_divide_height);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
            int paddingLeft = getResources().getDimensionPixelOffset(R.dimen.item_padding_left);
            layoutParams.leftMargin = paddingLeft;
            layoutParams.rightMargin = paddingLeft;
            layout.addView(view, layoutParams);
        }
	}

	/**
	 * Binds theme attributes to views by id within the root tree and the grid, then stores the
	 * combined applier in themeApplier; until this runs, setNightMode does nothing.
	 */
	public void applyThemeColors() {
		ThemeAttrBinder rootBinder = new ThemeAttrBinder((ViewGroup)rootView);
		rootBinder.bindBackgroundColor(R.id.title, R.attr.title_background_color);
		rootBinder.bindBackgroundColor(R.id.page_root, R.attr.page_background_color);
		rootBinder.bindBackgroundDrawable(R.id.menu_root, R.attr.item_background_drawable);
		rootBinder.bindBackgroundDrawable(R.id.item_explore_photo, R.attr.item_list_bg_color);
		rootBinder.bindTextColor(R.id.item_photo_name, R.attr.item_text_color);
		rootBinder.bindBackgroundDrawable(R.id.group_dashboard_root, R.attr.item_background_drawable);
		rootBinder.bindBackgroundDrawable(R.id.item_explore_dashboard, R.attr.item_background_color);
		rootBinder.bindTextColor(R.id.item_explore_title, R.attr.item_text_color);
		rootBinder.bindBackgroundColor(R.id.dashboard_divide, R.attr.dividing_line_color);
		rootBinder.bindTextColor(R.id.tv_explore_todo, R.attr.item_home_menu_text_color);
		rootBinder.bindTextColor(R.id.tv_explore_hint, R.attr.item_home_menu_text_color);
		rootBinder.bindTextColor(R.id.tv_explore_getup, R.attr.item_home_menu_text_color);
		rootBinder.bindTextColor(R.id.tv_explore_sleep, R.attr.item_home_menu_text_color);

        ThemeAttrBinder gridBinder = new ThemeAttrBinder(gridView);
        gridBinder.bindTextColor(R.id.item_gridview_title, R.attr.item_home_menu_text_color);

		themeApplier = new ThemeBuilder(this)
                .addSetter(rootBinder)
                .addSetter(gridBinder)
                .build();
	}

	/**
	 * Applies the night or day style and the matching window background, then rebuilds the
	 * generated groups and grid.
	 */
	@Override
	protected void setNightMode(boolean nightMode) {
		if (themeApplier != null) {
			if (nightMode) {
				themeApplier.applyTheme(R.style.NightTheme);
				getActivity().getWindow().setBackgroundDrawableResource(R.color.bg_color_night);
			} else {
				themeApplier.applyTheme(R.style.DayTheme);
				getActivity().getWindow().setBackgroundDrawableResource(R.color.bg_color);
			}
			loadExploreItems();
			loadTopUsers();
		}
	}

	/**
	 * Maps each of three local actions to a refresh: PHOTO_NEW to the photo entry, EXPLORE_NEW to
	 * the groups, REFRESH_TOP_USERS to refreshTopUsers.
	 */
	class ExploreBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Makes register and unregister idempotent, so a second call of either is ignored.
		 */
		boolean registered = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if ("com.valbelix.xueba.action.br.PHOTO_NEW".equals(action)) {
					refreshPhotoEntry();
				} else if ("com.valbelix.xueba.action.br.EXPLORE_NEW".equals(action)) {
					loadExploreItems();
				} else if ("com.valbelix.xueba.action.br.REFRESH_TOP_USERS".equals(action)) {
					refreshTopUsers();
				}
			}
		}

		/**
		 * Registers with the local broadcast manager of the fragment's activity, so only
		 * broadcasts sent inside this app through that manager are received.
		 */
		public void register() {
			if (!registered) {
				registered = true;
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.valbelix.xueba.action.br.PHOTO_NEW");
				intentFilter.addAction("com.valbelix.xueba.action.br.EXPLORE_NEW");
				intentFilter.addAction("com.valbelix.xueba.action.br.REFRESH_TOP_USERS");
				LocalBroadcastManager.getInstance(activity).registerReceiver(this, intentFilter);
			}
		}

		/**
		 * Clears the flag before unregistering so a later register call can add the receiver
		 * again.
		 */
		public void unregister() {
			if (registered) {
				registered = false;
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
			}
		}
	}
}
