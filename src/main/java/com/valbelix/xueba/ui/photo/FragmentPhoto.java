/*
 * Shows a pull-to-refresh list of photo tags under a header. Each row holds a tag name and up to
 * three square thumbnails. The header holds an optional banner and two buttons that open the
 * newest and recommended photo feeds. onCreateView builds the views once and fills the list from
 * the cached first page. refresh and loadMore then start a PhotoTagLoadTask, whose background work
 * fetches a page, parses it with parseTags and updates the shared hasMore and banner fields before
 * the callbacks get the list. The title camera button lets a signed-in user take or pick a photo,
 * and onActivityResult passes the resulting URI to AddPhotoActivity.
 */
package com.valbelix.xueba.ui.photo;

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
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.config.PickImageManager;
import com.valbelix.xueba.entity.circle.PostLink;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.entity.photo.TagPhotos;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.FragmentBaseNightMode;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.view.ListFootView;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPhoto extends FragmentBaseNightMode implements View.OnClickListener, FragmentSwitcher.TabListener {
    protected Context context; //上下文
    protected TitleView titleView; //标题栏
    protected PullToRefreshListView pullListView; //下拉列表
    protected ListView listView; //列表视图
    public ListFootView footView; //列表底部

    public View headView; //列表头部视图
    public ImageView bannerView;
    /**
     * The banner and every thumbnail load use this same fade-in listener.
     */
    public ImageLoaderUtil.FadeInImageListener imageLoadOptions = new ImageLoaderUtil.FadeInImageListener();

    /**
     * refreshTask and loadMoreTask are kept so that refresh and loadMore can check isRunning and
     * start nothing while either one is in flight.
     */
    protected BaseApiTask refreshTask; //刷新任务

    protected BaseApiTask loadMoreTask; //加载更多任务

    protected PhotoTagAdapter tagAdapter; //分类数据

    /**
     * Set by parseTags whenever it parses a first page, and null when that page has no banner
     * entry; updateBanner and the header click read it.
     */
    public PostLink banner = null;

    /**
     * Saved in onSaveInstanceState and handed back to PickImageManager in onActivityCreated, so
     * the path survives the fragment being recreated.
     */
    protected String imagePath; //添加照片

    /**
     * Written by PhotoTagLoadTask after each successful fetch: false once a page comes back with
     * no tags, which stops loadMore from sending further requests.
     */
    public boolean hasMore = true;

    /**
     * Inflated once and reused by later onCreateView calls, so the list, adapter and loaded rows
     * are kept when the view is recreated.
     */
    protected View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the view tree; later calls skip straight to detaching and
        // returning rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_pull_list, container, false);

            rootView.findViewById(R.id.title_right).setOnClickListener(this);
            titleView = (TitleView) rootView.findViewById(R.id.title);
            titleView.rightButton.setVisibility(View.VISIBLE);
            titleView.rightButton.setImageResource(R.drawable.ic_menu_camera);
            titleView.setTitle(R.string.tab_phototwo);

            pullListView = (PullToRefreshListView) rootView.findViewById(R.id.listview);
            pullListView.setPullToRefreshOverScrollEnabled(false);
            pullListView.setScrollingWhileRefreshingEnabled(true);
            pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            pullListView.setOnRefreshListener(new FragmentPhotoRefreshListener(this));
            listView = pullListView.getRefreshableView();
            listView.setOnScrollListener(new FragmentPhotoScrollListener(this));
            // The header and footer are added before setAdapter, the order ListView needs on older
            // Android versions for added header and footer views to appear.
            initHeadView();
            footView = new ListFootView(context);
            listView.addFooterView(footView);

            tagAdapter = new PhotoTagAdapter(context);
            listView.setAdapter(tagAdapter);

            UiUtil.refreshDelayed(pullListView);
            // The raw JSON of the last first page fetched is shown at once, so the list is filled
            // before the network refresh returns; parsing it with isTagFirst true also restores
            // the banner.
            String cache = PreferenceHelper.getDefaultInstance(context)
                    .getString("cache_photo_tag", null);
            if (!TextUtils.isEmpty(cache)) {
                List<TagPhotos> tags = parseTags(cache, true);
                if (tags != null) {
                    tagAdapter.refresh(tags);
                }
            }

            // Runs after the cache parse because that parse is what sets banner; with no cache the
            // banner stays hidden.
            updateBanner();

            applySkinColors();
        }

        // A reused rootView may still be attached to the container from the previous view
        // creation, and a View can have only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs listView to be set already, since it adds the header to it; the two entry buttons and
     * the banner send their clicks to this fragment's onClick.
     */
    public void initHeadView() {
        headView = LayoutInflater.from(context).inflate(R.layout.item_photo_head, null);
        bannerView = (ImageView) headView.findViewById(R.id.imageview);

        headView.findViewById(R.id.imageView1).setOnClickListener(this);
        headView.findViewById(R.id.imageView2).setOnClickListener(this);

        bannerView.setOnClickListener(this);

        listView.addHeaderView(headView);
    }

    public void updateBanner() {
        if (banner == null) {
            bannerView.setVisibility(View.GONE);
        } else {
            bannerView.setVisibility(View.VISIBLE);
            ImageLoaderUtil.displayImage(banner.pic, bannerView, imageLoadOptions);
        }
    }

    /**
     * 刷新
     */
    public void refresh() {
        // A refresh is skipped while either a refresh or a load-more task is running; the null
        // cursor asks for the first page.
        if (!(refreshTask != null && refreshTask.isRunning())) {
            if (!(loadMoreTask != null && loadMoreTask.isRunning())) {
                refreshTask = new PhotoTagLoadTask(context, null);
                refreshTask.setCallback(new FragmentPhotoNewCallback(this));
                refreshTask.execute(new Void[]{});
            }
        }
    }

    /**
     * 加载更多
     */
    public void loadMore() {
        // Also needs hasMore, so after an empty page no further page is requested until a
        // successful refresh sets it back to true.
        if (hasMore && !(refreshTask != null && refreshTask.isRunning())) {
            if (!(loadMoreTask != null && loadMoreTask.isRunning())) {
                // The last row's tag.last is the paging cursor; with no last row the cursor stays
                // null, so the task fetches and caches the first page just as refresh does.
                TagPhotos photos = (TagPhotos) tagAdapter.getLastItem();
                String last = null;
                if (photos != null) {
                    last = photos.tag.last;
                }

                loadMoreTask = new PhotoTagLoadTask(context, last);
                loadMoreTask.setCallback(new FragmentPhotoLoadCallback(this));
                loadMoreTask.execute(new Void[]{});
            }
        }
    }

    @Override
    public void onTabChanged() {
        if (listView != null) {
            // More than 20 rows down, the list jumps straight to the top instead of animating
            // through every row; closer than that, it scrolls smoothly.
            if (listView.getFirstVisiblePosition() > 20) {
                listView.setSelection(0);
            } else {
                listView.smoothScrollToPosition(0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each header action logs the click_photo event with its own option value.
        switch (v.getId()) {
            case R.id.imageView1:
                startActivity(new Intent(context, PhotoFeedNewActivity.class));

                HashMap<String, String> event3 = new HashMap<>(1);
                event3.put("选项", "最新");
                Analytics.onEvent(context, "click_photo", event3);
                break;
            case R.id.imageView2:
                startActivity(new Intent(context, PhotoFeedHotActivity.class));

                HashMap<String, String> event2 = new HashMap<>(1);
                event2.put("选项", "推荐");
                Analytics.onEvent(context, "click_photo", event2);
                break;
            case R.id.title_right:
                // Adding a photo needs a valid session; without one a login hint is shown instead
                // of the source dialog.
                if (AccountManager.getInstance(context).isSessionValid()) {
                    showPhotoSourceDialog();
                } else {
                    DialogUtils.showLoginHint(context);
                }
                break;
            case R.id.imageview:
                if (banner != null) {
                    // The banner's url is routed with a source label, and the click is logged only
                    // when a banner exists.
                    UrlRouter.routeUrl(context, banner.url, "小伙伴头部");

                    HashMap<String, String> event1 = new HashMap<>(1);
                    event1.put("选项", "Banner");
                    Analytics.onEvent(context, "click_photo", event1);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("extra_image_path", imagePath);
        Logger.debug("onSaveInstanceState:" + imagePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("extra_image_path");
            Logger.debug("onActivityCreated:" + path);
            // An empty path is ignored, so a restored fragment does not overwrite
            // PickImageManager's path with nothing.
            if (!TextUtils.isEmpty(path)) {
                imagePath = path;
                PickImageManager.getInstance().setPhotoPath(imagePath);
            }
        }
    }

    /**
     * 获取图片来源，拍照或本地图片
     */
    public void showPhotoSourceDialog() {
        // setItems reports the clicked position, so the listener tells the two sources apart by
        // index 0 or 1.
        String[] sources = new String[]{"拍照", "选择本地图片"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(sources, new FragmentPhotoDialogListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 选取图片之后的回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("onActivityResult,requestCode=" + requestCode);
        // Cancelled or failed picks are ignored; PickImageManager turns the request code and data
        // into a URI, and a null URI also ends here.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = PickImageManager.getInstance().handleResultUri(getActivity(), requestCode, data);
            if (uri != null) {
                Intent intent = new Intent(context, AddPhotoActivity.class);
                // The URI is passed as a string extra, and the slide-up transition is set on the
                // hosting activity.
                intent.putExtra("extra_photo_uri", uri.toString());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_stay);
            }
        }
    }

    /**
     * Stored as the row view's tag, so recycled rows skip the findViewById lookups.
     */
    public static class TagViewHolder {
        public LinearLayout container;
        public TextView title;
        public ImageView image1, image2, image3;
        public View actionIcon;
    }

    /**
     * Each item is a TagPhotos row; the adapter also handles clicks on the thumbnails and the
     * action icon, reading the row back from each view's tag.
     */
    class PhotoTagAdapter extends BaseListAdapter implements View.OnClickListener {
        public int itemSize = 0;

        public PhotoTagAdapter(Context c) {
            super(c, new ArrayList<Object>());
            // Thumbnail side in pixels is the screen width less 36 dp, split three ways; a
            // 1080-pixel screen at 3 pixels per dp gives (1080 - 108) / 3 = 324.
            itemSize = (ToastHelper.getScreenWidth(c) - ToastHelper.dpToPx(c, 36.0F)) / 3;
        }

        /**
         * image_url_tag holds the full-size URL of the photo the view last showed; when a recycled
         * view switches to another photo it is blanked to white first, so the old image does not
         * show while the new one loads. The thumbnail URL is loaded every time.
         */
        void bindPhoto(FeedPhoto photo, ImageView imageView) {
            String imageUrl = (String) imageView.getTag(R.id.image_url_tag);
            if (!photo.image.url.equals(imageUrl)) {
                imageView.setImageResource(R.color.white);
                imageView.setTag(R.id.image_url_tag, photo.image.url);
            }
            ImageLoaderUtil.displayImage(photo.image.thumbUrl, imageView, imageLoadOptions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TagViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_photo_tag, parent, false);
                holder = new TagViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.item_action_text);
                holder.image1 = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.image2 = (ImageView) convertView.findViewById(R.id.imageView2);
                holder.image3 = (ImageView) convertView.findViewById(R.id.imageView3);
                holder.actionIcon = convertView.findViewById(R.id.item_action_icon);
                holder.container = (LinearLayout) convertView.findViewById(R.id.item_photo_linear);

                // The sizes are set only when the row is inflated, since every row uses the same
                // square itemSize.
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) holder.image1.getLayoutParams();
                lp1.height = itemSize;
                lp1.width = itemSize;
                holder.image1.requestLayout();
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) holder.image2.getLayoutParams();
                lp2.height = itemSize;
                lp2.width = itemSize;
                holder.image2.requestLayout();
                LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) holder.image3.getLayoutParams();
                lp3.height = itemSize;
                lp3.width = itemSize;
                holder.image3.requestLayout();

                // Clicks go to the adapter, which finds the row data in the clicked view's tag.
                holder.image1.setOnClickListener(this);
                holder.image2.setOnClickListener(this);
                holder.image3.setOnClickListener(this);
                holder.actionIcon.setOnClickListener(this);

                convertView.setTag(holder);
            } else {
                holder = (TagViewHolder) convertView.getTag();
            }

            TagPhotos tagPhotos = (TagPhotos) getItem(position);
            // The action icon always carries the row, so its click can open the matching feed.
            holder.actionIcon.setTag(tagPhotos);
            holder.title.setText("#" + tagPhotos.tag.name);
            // Thumbnails fill from the left and stop at the first missing photo; every slot after
            // it is blanked and its tag cleared, and a null tag makes onClick ignore the tap. For
            // example, a row with photos [a, null, c] shows only a.
            if (tagPhotos.photos != null && tagPhotos.photos.length > 0 && tagPhotos.photos[0] != null) {
                bindPhoto(tagPhotos.photos[0], holder.image1);
                holder.image1.setTag(tagPhotos);
                if (tagPhotos.photos.length > 1 && tagPhotos.photos[1] != null) {
                    bindPhoto(tagPhotos.photos[1], holder.image2);
                    holder.image2.setTag(tagPhotos);
                    if (tagPhotos.photos.length > 2 && tagPhotos.photos[2] != null) {
                        bindPhoto(tagPhotos.photos[2], holder.image3);
                        holder.image3.setTag(tagPhotos);
                    } else {
                        holder.image3.setImageResource(R.color.white);
                        holder.image3.setTag(null);
                    }
                } else {
                    holder.image2.setImageResource(R.color.white);
                    holder.image2.setTag(null);
                    holder.image3.setImageResource(R.color.white);
                    holder.image3.setTag(null);
                }
            } else {
                holder.image1.setImageResource(R.color.white);
                holder.image1.setTag(null);
                holder.image2.setImageResource(R.color.white);
                holder.image2.setTag(null);
                holder.image3.setImageResource(R.color.white);
                holder.image3.setTag(null);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            if (object != null) {
                switch (v.getId()) {
                    case R.id.item_action_icon:
                        TagPhotos tagPhotos = (TagPhotos) object;
                        // count chooses the target: 1 opens the newest-photo feed and 2 opens the
                        // feed for this tag; parseTags sets 2 on every row it builds.
                        if (tagPhotos.count == 1) {
                            context.startActivity(new Intent(context, PhotoFeedNewActivity.class));
                        } else if (tagPhotos.count == 2) {
                            context.startActivity(new Intent(context, PhotoFeedTagActivity.class)
                                    .putExtra("extra_tag", tagPhotos.tag));
                        }
                        break;
                    case R.id.imageView1:
                    case R.id.imageView2:
                    case R.id.imageView3:
                        if (object != null && object instanceof TagPhotos) {
                            // The tapped slot gives the start index, 0 to 2.
                            int currentPosition = 0;
                            int id = v.getId();
                            if (id == R.id.imageView1) {
                                currentPosition = 0;
                            } else if (id == R.id.imageView2) {
                                currentPosition = 1;
                            } else if (id == R.id.imageView3) {
                                currentPosition = 2;
                            }
                            TagPhotos photos = (TagPhotos) object;
                            // The ids of every photo in the row's array are passed, together with
                            // the tapped index.
                            long[] ids = new long[photos.photos.length];
                            for (int i = 0, length = ids.length; i < length; i++) {
                                ids[i] = photos.photos[i].id;
                            }
                            Intent intent = new Intent(context, PhotoDetailActivity.class);
                            intent.putExtra("photo_ids", ids);
                            intent.putExtra("extra_photo_index", currentPosition);
                            context.startActivity(intent);
                        }
                        break;
                }
            }
        }
    }

    /**
     * tagId here is the paging cursor, not a tag filter; null means the first page, the only case
     * that parses the banner and writes the cache.
     */
    class PhotoTagLoadTask extends BaseApiTask {
        private String tagId;

        public PhotoTagLoadTask(Context c, String id) {
            super(c);
            this.tagId = id;
            setShowToast(false);
        }

        @Override
        protected Object doInBackground() {
            return loadTags();
        }

        /**
         * Returns code 2 when no network is available, and code 1 for a null response, data that
         * parseTags rejects or any exception. On success it returns code 0 carrying the parsed
         * list. A non-null result from parseResponse is returned as it is.
         */
        protected ApiResult loadTags() {
            ApiResult apiResult = null;
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return ApiResult.of(2); // 无网络
            }
            PhotoApi photoApi = new PhotoApi(context);
            try {
                HttpResponse response = photoApi.explorePhotos(tagId);
                if (response == null) {
                    return ApiResult.of(1);
                }
                JSONObject jObject = response.getJSONObject();
                apiResult = parseResponse(jObject);
                if (apiResult == null) {
                    // data is read as text, so the same string can be cached and later parsed
                    // again by parseTags in onCreateView.
                    String data = jObject.getString("data");
                    List<TagPhotos> list = parseTags(data, tagId == null);
                    if (list == null) {
                        return ApiResult.of(1);
                    }
                    // Only the first page is cached, so the cache always starts from the top of
                    // the list.
                    if (tagId == null) {
                        PreferenceHelper.getDefaultInstance(context)
                                .putString("cache_photo_tag", data);
                    }

                    // An empty page is the only end signal; any non-empty page, however short,
                    // keeps loadMore enabled.
                    if (list.size() == 0) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }

                    apiResult = ApiResult.of(0, null, list);
                }
            } catch (Exception e) {
                apiResult = ApiResult.of(1);
            }
            return apiResult;
        }
    }

    /**
     * 设定皮肤颜色
     */
    private void applySkinColors() {
        // The first binder covers the title bar, header and page background, the second covers
        // views inside list rows, and ThemeBuilder combines both into themeApplier.
        ThemeAttrBinder bindHead = new ThemeAttrBinder((ViewGroup) rootView);
        bindHead.bindBackground(R.id.title, R.attr.title_background_color);
        bindHead.bindBackground(R.id.ll_head_bg, R.attr.item_background_drawable);
        bindHead.bindBackground(R.id.listview, R.attr.page_background_color);

        ThemeAttrBinder bindItem = new ThemeAttrBinder(listView);
        bindItem.bindBackground(R.id.item_photo_linear, R.attr.item_background_drawable);
        bindItem.bindBackground(R.id.item_action_icon, R.attr.item_background_drawable);
        bindItem.bindTextColor(R.id.item_action_text, R.attr.item_home_list_photo3_text_color);

        themeApplier = new ThemeManager.ThemeBuilder(this)
                .addSetter(bindHead)
                .addSetter(bindItem)
                .build();
    }

    /**
     * 解析Json数据
     * @param json          Json数据
     * @param isTagFirst    是否同时解析banner
     */
    private List<TagPhotos> parseTags(String json, boolean isTagFirst) {
        // Returns null on any parse error, including a missing tags array, and both callers treat
        // null as failure.
        List<TagPhotos> tagPhotosList = null;
        try {
            JSONObject jObject = new JSONObject(json);

            // With isTagFirst, banner is reset before reading, so a page without a banner entry
            // hides the previous banner; only the first array entry is used.
            if (isTagFirst) {
                JSONArray jbannerArray = jObject.optJSONArray("banner");
                banner = null;
                if (jbannerArray != null && jbannerArray.length() > 0) {
                    JSONObject jbannerObj = jbannerArray.optJSONObject(0);
                    if (jbannerObj != null) {
                        banner = new PostLink(jbannerObj);
                    }
                }
            }

            JSONArray jsonArray = jObject.getJSONArray("tags");

            int length = jsonArray.length();

            // With hasHotItem fixed at false, no leading null placeholder is added and the list
            // holds exactly one row per tag.
            boolean hasHotItem = false;
            tagPhotosList = new ArrayList<>(length + (hasHotItem ? 1 : 0));

            if (hasHotItem) {
                tagPhotosList.add(null);
            }

            for (int i = 0; i < length; i++) {
                TagPhotos photos = new TagPhotos(jsonArray.getJSONObject(i));
                // count 2 makes each row's action icon open PhotoFeedTagActivity for that tag.
                photos.count = 2;
                tagPhotosList.add(photos);
            }

        } catch (Exception e) {
            e.printStackTrace();
            tagPhotosList = null;
        }
        return tagPhotosList;
    }
}
