/*
 * Shows a pull-to-refresh staggered grid of photos chosen by the fragment arguments. When
 * extra_uid is given it shows that user's album; otherwise the photos are narrowed by tag,
 * recommendation, gender and grade. refresh and loadMore start a PhotoFeedLoadTask that fetches
 * one page, sets the shared hasMore flag and hands the photo list to the callbacks, paging by the
 * last loaded photo's cursor. When the response names a tag and the host is PhotoFeedTagActivity,
 * that tag is passed to the activity after the load.
 */
package com.valbelix.xueba.ui.photo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.handmark.pulltorefresh.library.straggered.StaggeredGridView;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.PhotoFeedAdapter;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.entity.photo.Tag;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.FragmentBaseNightMode;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.ListFootView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPhotoFeed extends FragmentBaseNightMode implements FragmentSwitcher.TabListener {
    protected Context context; //上下文
    protected PullToRefreshStaggeredGridView pullListView; // 下拉刷新图片列表
    protected StaggeredGridView gridView; //图片列表视图
    protected ListFootView footView; //列表底部

    protected BaseApiTask refreshTask; //刷新任务

    protected BaseApiTask loadMoreTask; //加载更多任务

    protected PhotoFeedAdapter adapter; //图片列表实例

    protected boolean recommend = false; //是否只显示推荐的图片

    protected String gender;

    protected String grade;

    /**
     * Tag filter from the arguments; PhotoFeedLoadTask has its own tagId field, which is the
     * paging cursor instead.
     */
    protected String tagId;

    protected String uid;

    /**
     * uid of the signed-in user, or null when there is none; it is compared with uid to tell
     * whether the album being shown is the user's own.
     */
    protected String currentUid;

    /**
     * Set by each successful load: a page of fewer than five photos makes it false and stops
     * loadMore.
     */
    protected boolean hasMore = true;

    protected View rootView;

    protected View emptyView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        Bundle extras = getArguments();
        if (extras != null) {
            tagId = extras.getString("extra_tag_id");
            recommend = extras.getBoolean("recommend");
            gender = extras.getString("gender");
            grade = extras.getString("grade");
            uid = extras.getString("extra_uid");
        }
        User user = AccountManager.getInstance(context).getUser();
        if (user != null) {
            currentUid = user.uid;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built only once; later calls reuse rootView and detach it from any old parent before
        // returning it, since a View can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_photo_hot, container, false);

            pullListView = (PullToRefreshStaggeredGridView) rootView.findViewById(R.id.listview);
            pullListView.setPullToRefreshOverScrollEnabled(false);
            pullListView.setScrollingWhileRefreshingEnabled(true);
            pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            pullListView.setOnRefreshListener(new FragmentPhotoFeedRefreshListener(this));

            // The empty-album view is inflated only when the album belongs to the signed-in user.
            if (currentUid != null && currentUid.equals(uid)) { // 当前查看的是自己的照片
                emptyView = inflater.inflate(R.layout.view_empty_album, container, false);
            }

            gridView = pullListView.getRefreshableView();
            gridView.setOnScrollListener(new FragmentPhotoFeedScrollListener(this));
            footView = new ListFootView(context);
            gridView.a(footView);
            adapter = new PhotoFeedAdapter(context);
            gridView.setAdapter(adapter);
            UiUtil.refreshDelayed(pullListView);

            applySkinColors();
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * 刷新
     */
    public void refresh() {
        // A refresh starts only when neither task is running; the null cursor requests the first
        // page.
        if (!(refreshTask != null && refreshTask.isRunning())) {
            if (!(loadMoreTask != null && loadMoreTask.isRunning())) {
                refreshTask = new PhotoFeedLoadTask(context, null);
                refreshTask.setCallback(new FragmentPhotoFeedNewCallback(this));
                refreshTask.execute(new Void[]{});
            }
        }
    }

    /**
     * 加载更多
     */
    public void loadMore() {
        // Also needs hasMore; the cursor is the last photo's last field, or null when that item is
        // null.
        if (hasMore && !(refreshTask != null && refreshTask.isRunning())) {
            if (!(loadMoreTask != null && loadMoreTask.isRunning())) {
                FeedPhoto photo = (FeedPhoto) adapter.getItem(adapter.getCount() - 1);
                String last = null;
                if (photo != null) {
                    last = photo.last;
                }

                loadMoreTask = new PhotoFeedLoadTask(context, last);
                loadMoreTask.setCallback(new FragmentPhotoFeedLoadCallback(this));
                loadMoreTask.execute(new Void[]{});
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTabChanged() {
    }

    /**
     * 设定皮肤颜色
     */
    private void applySkinColors() {
        ThemeAttrBinder binderItem = new ThemeAttrBinder(gridView);
        binderItem.bindTextColor(R.id.item_comment_content, R.attr.item_text_color);
        binderItem.bindTextColor(R.id.item_comment_user_name, R.attr.item_text_color);
        binderItem.bindBackground(R.id.rl_item_root, R.attr.item_background_drawable);

        ThemeAttrBinder binderRoot = new ThemeAttrBinder((ViewGroup) rootView);
        binderRoot.bindBackground(R.id.listview, R.attr.page_background_color);

        themeApplier = new ThemeManager.ThemeBuilder(this)
                .addSetter(binderItem)
                .addSetter(binderRoot)
                .build();
    }


    /**
     * Its tagId field shadows the fragment's: here it is the paging cursor, while the tag filter
     * is read as FragmentPhotoFeed.this.tagId.
     */
    class PhotoFeedLoadTask extends BaseApiTask {
        private String tagId;
        private Tag tag = null;

        public PhotoFeedLoadTask(Context c, String tagId) {
            super(c);
            setShowToast(false);
            this.tagId = tagId;
        }

        @Override
        protected Object doInBackground() {
            return loadFeeds();
        }

        /**
         * Returns code 2 without network, and code 1 for a null response or any exception, such as
         * missing data or photos. Otherwise it returns code 0 with the list. A non-null
         * parseResponse result is returned unchanged.
         */
        protected ApiResult loadFeeds() {
            ApiResult apiResult;
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return ApiResult.of(2); // 无网络
            }
            PhotoApi photoApi = new PhotoApi(context);
            try {
                HttpResponse response = null;
                // A user-album request sends only the uid and the cursor; the filter fields apply
                // only when no uid is set.
                if (uid != null) { // 查看某用户的照片列表
                    response = photoApi.getUserPhotos(uid, tagId);
                } else { // 其他时候按条件筛选照片
                    response = photoApi.getPhotos(gender, grade, FragmentPhotoFeed.this.tagId, recommend, tagId, -1);
                }
                if (response == null) {
                    return ApiResult.of(1);
                }
                JSONObject jObject = response.getJSONObject();
                apiResult = parseResponse(jObject);
                if (apiResult == null) {
                    JSONObject data = jObject.getJSONObject("data");
                    // The optional tag object is kept in the task until onPostExecute.
                    JSONObject jTag = data.optJSONObject("tag");
                    if (jTag != null) {
                        tag = new Tag(jTag);
                    }
                    JSONArray jArray = data.getJSONArray("photos");
                    int length = jArray.length();
                    List<FeedPhoto> list = new ArrayList<>(length);
                    for (int i = 0; i < length; i++) {
                        list.add(new FeedPhoto(jArray.getJSONObject(i)));
                    }
                    // A short page counts as the last one: 4 photos set hasMore to false, while 5
                    // or more keep it true.
                    if (list.size() < 5) {// 少于5项时认为没有更多数据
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

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            // The tag reaches the host only when it is a PhotoFeedTagActivity; in any other host
            // the parsed tag is dropped.
            if (tag != null && context instanceof PhotoFeedTagActivity) {
                ((PhotoFeedTagActivity) context).applyTag(tag);
            }
        }
    }
}
