/*
 * Shows a photo tab: a list of tag rows, each with up to three thumbnails, under a header holding
 * an optional banner and two entry buttons. The view is built once in onCreateView and first
 * filled from the feed JSON cached in preferences. refresh and loadMore each start a
 * PhotoFeedLoader, which fetches from PhotoApi and parses through parseTags; a load with a null
 * cursor also replaces the banner and rewrites the cache. The loader sets the shared banner and
 * hasMore fields, which the fragment reads. The camera button checks the session, opens a chooser,
 * and hands the picked image from onActivityResult to AddPhotoActivity.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.core.PhotoPicker;
import com.valbelix.xueba.core.listener.ScrollToTopListener;
import com.valbelix.xueba.task.base.LoadResult;
import com.valbelix.xueba.task.base.TaskLoader;
import com.valbelix.xueba.entity.circle.CircleBanner;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.entity.photo.PhotoTagItem;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.LoginHelper;
import com.valbelix.xueba.util.PullRefreshUtils;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.ui.photo.AddPhotoActivity;
import com.valbelix.xueba.ui.photo.PhotoDetailActivity;
import com.valbelix.xueba.ui.photo.PhotoFeedHotActivity;
import com.valbelix.xueba.ui.photo.PhotoFeedNewActivity;
import com.valbelix.xueba.ui.photo.PhotoFeedTagActivity;
import com.valbelix.xueba.view.ListFootView;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 照片
 */
public class FragmentTabPhoto extends CommonBaseFragment implements View.OnClickListener, ScrollToTopListener {

	/**
	 * Set from getActivity in onCreate, so it is only valid while the fragment is attached.
	 */
	protected Context context;
	protected TitleView titleView;
	protected View rootView;
	protected PullToRefreshListView pullListView;
	public ListFootView footView;

	protected ListView listView;
	protected PhotoTagAdapter listAdapter;

	/**
	 * Saved in onSaveInstanceState and, when non-empty, restored and passed back to PhotoPicker in
	 * onActivityCreated.
	 */
	protected String imagePath;

	public com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = ImageLoaderUtil.defaultDisplayOptions();

	/**
	 * Written by parseTags when it reads a banner and read by updateBanner and the banner click;
	 * null hides the banner image.
	 */
	public CircleBanner banner = null;
	public ImageView bannerView;
	public View headerView;
	/**
	 * Set false by the loader once a page returns zero tags, after which loadMore does nothing
	 * until a later load sets it true again.
	 */
	public boolean hasMore = true;

	/**
	 * refresh and loadMore each check both tasks, so at most one fetch started here runs at a
	 * time.
	 */
	protected TaskLoader refreshTask;
	protected TaskLoader loadMoreTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept on the fragment, so the views, adapter and cached data are built once
		// and reused on later onCreateView calls.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_pull_list, container, false);
			rootView.findViewById(R.id.title_right).setOnClickListener(this);
			titleView = (TitleView) rootView.findViewById(R.id.title);
			titleView.rightButton.setVisibility(View.VISIBLE);
			titleView.rightButton.setImageResource(R.drawable.ic_menu_camera);
			titleView.setTitle(R.string.tab_photo);
			titleView.leftButton.setVisibility(View.INVISIBLE);
			pullListView = (PullToRefreshListView) rootView.findViewById(R.id.listview);
			pullListView.setPullToRefreshOverScrollEnabled(false);
			pullListView.setScrollingWhileRefreshingEnabled(true);
			pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			pullListView.setOnRefreshListener(new PullRefreshListener(this));
			listView = pullListView.getRefreshableView();
			listView.setOnScrollListener(new ListScrollListener(this));
			initHeader();
			footView = new ListFootView(context);
			listView.addFooterView(footView);
			listAdapter = new PhotoTagAdapter(context);
			listView.setAdapter(listAdapter);
			PullRefreshUtils.configure(pullListView);
			
			// The cache holds the "data" string from the last null-cursor fetch; parsing it with
			// readBanner true also restores banner before updateBanner runs below.
			String jsonCache = PreferenceHelper.getInstance(context).getString("cache_photo_tag", null);
			if (!TextUtils.isEmpty(jsonCache)) {
				List<PhotoTagItem> tagList = parseTags(jsonCache, true);
				if (tagList != null) {
					listAdapter.refresh(tagList);
				}
			}
			updateBanner();
		}
		// A reused rootView may still be attached to the previous container, and returning a view
		// that already has a parent would throw when it is added again.
		ViewGroup v = (ViewGroup) rootView.getParent();
		if (v != null) {
			v.removeView(rootView);
		}
		return rootView;
	}

	public void initHeader() {
		// Called before setAdapter in onCreateView; older ListView versions only accept header
		// views added before the adapter is set. listView must already be assigned.
		headerView = LayoutInflater.from(context).inflate(R.layout.item_photo_head, null);
		bannerView = (ImageView) headerView.findViewById(R.id.imageview);
		headerView.findViewById(R.id.imageView1).setOnClickListener(this);
		headerView.findViewById(R.id.imageView2).setOnClickListener(this);
		bannerView.setOnClickListener(this);
		listView.addHeaderView(headerView);
	}

	/**
	 * Needs initHeader to have run first, since bannerView is created there.
	 */
	public void updateBanner() {
		if (banner == null) {
			bannerView.setVisibility(View.GONE);
		} else {
			bannerView.setVisibility(View.VISIBLE);
			ImageLoaderUtil.displayImage(banner.imageUrl, bannerView, imageOptions);
		}
	}

	public void refresh() {
		if ((refreshTask == null || !refreshTask.isRunning()) && (loadMoreTask == null || !loadMoreTask.isRunning())) {
			// A null cursor asks for the first page, which makes the loader read the banner and
			// rewrite the cache.
			refreshTask = new PhotoFeedLoader(context, null);
			refreshTask.setCallback(new RefreshCallback(this));
			refreshTask.start(new Void[0]);
		}
	}
	
	public void loadMore() {
		if (hasMore && (refreshTask == null || !refreshTask.isRunning()) && (loadMoreTask == null || !loadMoreTask.isRunning())) {
			// On an empty list getLastItem gives null, the cursor is null, and the request is
			// handled like a first page.
			PhotoTagItem latestPhotoTag = (PhotoTagItem) listAdapter.getLastItem();
			String latestTagName = latestPhotoTag != null ? latestPhotoTag.tag.cursor : null;
			loadMoreTask = new PhotoFeedLoader(context, latestTagName);
			loadMoreTask.setCallback(new LoadMoreCallback(this));
			loadMoreTask.start(new Void[0]);
		}
	}

	class PhotoFeedLoader extends TaskLoader {

		private String tag;
		public PhotoFeedLoader(Context context, String tag) {
			super(context);
			this.tag = tag;
			setCancelable(true);
		}

		/**
		 * Returns code 2 without a network, code 1 for a null response, a parse failure or any
		 * exception, any non-null result of checkError unchanged, and code 0 with the tag list on
		 * success.
		 */
		protected LoadResult fetchPhotos() {
			// result codes: 0 success, 1 failure, 2 no network
			if (!NetworkUtils.isConnected(context)) {
				return LoadResult.ofCode(2);
			}
			PhotoApi api = new PhotoApi(context);
			HttpResponse jsonObj;
			try {
				jsonObj = api.getPhotoTags(tag);
				if (jsonObj == null) {
					return LoadResult.ofCode(1);
				} else {
					JSONObject json = jsonObj.getJson();
					LoadResult result = checkError(json);
					if (result != null) {
						return result;
					}
					// "data" holds JSON text, which parseTags parses again; the same string is
					// what gets cached.
					final String jsonStr = json.getString("data");
					List<PhotoTagItem> tagList = parseTags(jsonStr, tag == null);
					if (tagList == null) {
						return LoadResult.ofCode(1);
					}
					// Only the first page is cached, so a cold start shows the top of the feed
					// rather than a later page.
					if (tag == null) {
						PreferenceHelper.getInstance(context).putString("cache_photo_tag", jsonStr);
					}
					// For example, a load-more page with an empty "tags" array sets hasMore false,
					// stopping further loadMore calls.
					if (tagList.size() == 0) {
						hasMore = false;
					} else {
						hasMore = true;
					}
					return LoadResult.of(0, null, tagList);
				}
			} catch (Exception e) {
				return LoadResult.ofCode(1);
			}
		}

		@Override
		protected Object loadInBackground() {
			return fetchPhotos();
		}

	}

	/**
	 * Returns null if the text or any tag object fails to parse, so callers treat null as failure,
	 * distinct from an empty list.
	 */
	private List<PhotoTagItem> parseTags(String jsonStr, boolean readBanner) {
		List<PhotoTagItem> tagList;
		try {
			JSONObject dataObj = new JSONObject(jsonStr);
			if (readBanner) {
				JSONArray bannerArray = dataObj.optJSONArray("banner");
				// Cleared first, so a page without a "banner" array, or with only a non-object
				// first element, leaves no banner; only the first element is ever used.
				banner = null;
				if (bannerArray != null && bannerArray.length() > 0) {
					JSONObject bannerObj = bannerArray.optJSONObject(0);
					if (bannerObj != null) {
						banner = new CircleBanner(bannerObj);
					}
				}
			}

			// getJSONArray throws when "tags" is missing, which ends in the null result below.
			JSONArray dataArray = dataObj.getJSONArray("tags");
			int tagCount = dataArray.length();
			boolean withHeader = false;
			tagList = new ArrayList<PhotoTagItem>((withHeader ? 1 : 0) + tagCount);
			if (withHeader) {
				tagList.add(null);
			}
			for (int i = 0; i < tagCount; i++) {
				PhotoTagItem photoTag = new PhotoTagItem(dataArray.getJSONObject(i));
				// type 2: a tag row
				photoTag.type = 2;
				tagList.add(photoTag);
			}
		} catch (Exception e) {
			e.printStackTrace();
			tagList = null;
		}
		return tagList;
	}

	@Override
	public void scrollToTop() {
		if (listView != null) {
			// Past 20 rows the list jumps straight to the top; closer than that it scrolls
			// smoothly.
			if (listView.getFirstVisiblePosition() > 20) {
				listView.setSelection(0);
			} else {
				listView.smoothScrollToPosition(0);
			}
		}
	}
	
	/**
	 * Binds each PhotoTagItem to a row with a title, an icon and three square thumbnails, and
	 * handles clicks on those views itself through their view tags.
	 */
	class PhotoTagAdapter extends BaseListAdapter implements View.OnClickListener {
		public int photoWidth;
		
		public PhotoTagAdapter(Context context) {
			super(context, new ArrayList<PhotoTagItem>());
			// One cell is a third of the screen width after subtracting dipToPx of 32; for a
			// 1080-pixel screen where that value is 96, (1080 - 96) / 3 = 328, using integer
			// division.
			photoWidth = (ToastHelper.getScreenWidth(context) - ToastHelper.dipToPx(context, 32f)) / 3;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_photo_tag, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.item_action_text);
				holder.photo1 = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.photo2 = (ImageView) convertView.findViewById(R.id.imageView2);
				holder.photo3 = (ImageView) convertView.findViewById(R.id.imageView3);
				holder.icon = convertView.findViewById(R.id.item_action_icon);
				holder.container = (LinearLayout) convertView.findViewById(R.id.item_photo_linear);
				
				// Each cell's height is set to photoWidth once, when the row is inflated, to make
				// it square; recycled rows keep that height.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.photo1.getLayoutParams();
				lp.height = photoWidth;
				holder.photo1.requestLayout();
				
				lp = (LinearLayout.LayoutParams) holder.photo2.getLayoutParams();
				lp.height = photoWidth;
				holder.photo2.requestLayout();
				
				lp = (LinearLayout.LayoutParams) holder.photo3.getLayoutParams();
				lp.height = photoWidth;
				holder.photo3.requestLayout();
				
				// Listeners are attached once per inflated row; which item a click refers to comes
				// from the tags set on each bind.
				holder.photo1.setOnClickListener(this);
				holder.photo2.setOnClickListener(this);
				holder.photo3.setOnClickListener(this);
				holder.icon.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PhotoTagItem photoTag = (PhotoTagItem) getItem(position);
			// The icon always carries the item, so its click works even for a row with no photos.
			holder.icon.setTag(photoTag);
			// type 1: the latest photos row
			if (photoTag.type == 1) {
				holder.title.setText("最新照片");
				holder.title.setTextColor(getResources().getColor(R.color.item_txt_color));
				holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_new, 0, 0, 0);
			} else {
				holder.title.setText(photoTag.tag.name);
				holder.title.setTextColor(getResources().getColor(R.color.item_circle_text));
				holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_tag, 0, 0, 0);
			}
			// Photos fill cells left to right, and the first missing or null slot blanks that cell
			// and every cell after it, with a null tag so clicks on it are ignored. For photos [a,
			// b, null] cells 1 and 2 are bound and cell 3 stays white.
			if (photoTag.photos == null || photoTag.photos.length <= 0 || photoTag.photos[0] == null) {
				holder.photo1.setImageResource(R.color.white);
				holder.photo1.setTag(null);
				holder.photo2.setImageResource(R.color.white);
				holder.photo2.setTag(null);
				holder.photo3.setImageResource(R.color.white);
				holder.photo3.setTag(null);
			} else {
				bindPhoto(photoTag.photos[0], holder.photo1);
				holder.photo1.setTag(photoTag);
				if (photoTag.photos.length <= 1 || photoTag.photos[1] == null) {
					holder.photo2.setImageResource(R.color.white);
					holder.photo2.setTag(null);
					holder.photo3.setImageResource(R.color.white);
					holder.photo3.setTag(null);
				} else {
					bindPhoto(photoTag.photos[1], holder.photo2);
					holder.photo2.setTag(photoTag);
					if (photoTag.photos.length <= 2 || photoTag.photos[2] == null) {
						holder.photo3.setImageResource(R.color.white);
						holder.photo3.setTag(null);
					} else {
						bindPhoto(photoTag.photos[2], holder.photo3);
						holder.photo3.setTag(photoTag);
					}
				}
			}
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
			// The last row gets a larger bottom margin (14 against 8) before the list ends.
			lp.bottomMargin = ToastHelper.dipToPx(context, position == getCount() - 1 ? 14f : 8f);
			holder.container.requestLayout();
			return convertView;
		}
		
		void bindPhoto(FeedPhoto photo, ImageView iv) {
			// The full image URL is stored under a separate tag key, so it does not clash with the
			// item tag set on the same view.
			String url = (String) iv.getTag(R.id.image_url_tag);
			// The cell is cleared to white only when a different photo is bound, so a recycled
			// cell showing the same photo keeps its image while the thumbnail loads.
			if (!photo.image.url.equals(url)) {
				iv.setImageResource(R.color.white);
				iv.setTag(R.id.image_url_tag, photo.image.url);
			}
			ImageLoaderUtil.displayImage(photo.image.thumbnailUrl, iv, imageOptions);
		}
		
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// Blank cells carry a null tag, so a tap on them does nothing.
			if (tag == null) {
				return ;
			}
			switch (v.getId()) {
			case R.id.imageView1:
			case R.id.imageView2:
			case R.id.imageView3:
				if (tag != null && tag instanceof PhotoTagItem) {
					int positionSelect = 0;
					if (v.getId() == R.id.imageView1) {
						positionSelect = 0;
					} else if (v.getId() == R.id.imageView2) {
						positionSelect = 1;
					} else if (v.getId() == R.id.imageView3) {
						positionSelect = 2;
					}
					PhotoTagItem photoTag = (PhotoTagItem) tag;
					int photoCount = 0;
					// Counts the leading non-null photos; for photos [a, b, c] and a tap on
					// imageView2 the detail screen gets ids [a, b, c] and index 1.
					while (photoCount < photoTag.photos.length && photoTag.photos[photoCount] != null) {
						photoCount++;
					}
					long[] photoIds = new long[photoCount];
					for (int i = 0; i < photoIds.length; i++) {
						photoIds[i] = photoTag.photos[i].id;
					}
					Intent intent = new Intent(context, PhotoDetailActivity.class);
					intent.putExtra("photo_ids", photoIds);
					intent.putExtra("extra_photo_index", positionSelect);
					context.startActivity(intent);
				}
				break;
				
			case R.id.item_action_icon:
				PhotoTagItem photoTag = (PhotoTagItem) tag;
				// Types other than 1 and 2 open nothing.
				if (photoTag.type == 1) {
					Intent intent = new Intent(context, PhotoFeedNewActivity.class);
					context.startActivity(intent);
				} else if (photoTag.type == 2) {
					Intent intent = new Intent(context, PhotoFeedTagActivity.class);
					intent.putExtra("extra_tag", photoTag.tag);
					context.startActivity(intent);
				}
				break;
			}
		}
	}
	
	/**
	 * Holds the views of one row so getView can rebind a recycled row without repeated
	 * findViewById calls.
	 */
	public static class ViewHolder {
		public TextView title;
		public ImageView photo1;
		public ImageView photo2;
		public ImageView photo3;
		public View icon;
		public LinearLayout container;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right:
			// Without a valid session the user is sent to login, and the chooser is not shown.
			if (!AccountManager.getInstance(context).isSessionValid()) {
				LoginHelper.startLogin(context);
				break;
			}
			showPhotoChooser();
			break;
		case R.id.imageview:
			// Read into a local once, so the null check and the link come from the same banner
			// object.
			CircleBanner currentBanner = banner;
			if (currentBanner != null) {
				UrlRouter.routeUrl(context, currentBanner.link, "小伙伴头部");
				HashMap<String, String> umengValue = new HashMap<String, String>(1);
				umengValue.put("选项", "Banner");
				Analytics.track(context, "click_photo", umengValue);
			}
			break;
		case R.id.imageView1:
			startActivity(new Intent(context, PhotoFeedNewActivity.class));
			{
				HashMap<String, String> umengValue = new HashMap<String, String>(1);
				umengValue.put("选项", "最新");
				Analytics.track(context, "click_photo", umengValue);
			}
			break;
		case R.id.imageView2:
			startActivity(new Intent(context, PhotoFeedHotActivity.class));
			{
				HashMap<String, String> umengValue = new HashMap<String, String>(1);
				umengValue.put("选项", "推荐");
				Analytics.track(context, "click_photo", umengValue);
			}
			break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Lets a recreated fragment hand the same path back to PhotoPicker in onActivityCreated.
		outState.putString("extra_image_path", imagePath);
		log.debug("onSaveInstanceState:" + imagePath);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			String savedImagePath = savedInstanceState.getString("extra_image_path");
			log.debug("onActivityCreated:" + savedImagePath);
			if (!TextUtils.isEmpty(savedImagePath)) {
				imagePath = savedImagePath;
				PhotoPicker.getInstance().setImagePath(imagePath);
			}
		}
	}
	
	/**
	 * The chooser offers two options, and PhotoChooserListener receives the tapped index.
	 */
	public void showPhotoChooser() {
		String[] items = new String[] {"拍照", "选择本地图片"};
		new AlertDialog.Builder(context).setItems(items, new PhotoChooserListener(this)).create().show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.debug("onActivityResult,requestCode=" + requestCode);
		// Cancelled or failed results are ignored; PhotoPicker turns the request code and data
		// into a URI, and a null URI also ends here.
		if (resultCode == Activity.RESULT_OK) {
			Uri photoUri = PhotoPicker.getInstance().getResultUri(getActivity(), requestCode, data);
			if (photoUri != null) {
				Intent intent = new Intent(context, AddPhotoActivity.class);
				intent.putExtra("extra_photo_uri", photoUri.toString());
				startActivity(intent);
				// Called after startActivity so the new screen slides in from the bottom while
				// this one stays in place.
				getActivity().overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_stay);
			}
		}
	}

}
