/*
 * Shows a pull-to-refresh list of forum posts in one of three modes, all read from the fragment
 * arguments, and loads each page on a background LoadPostsTask. onAdapterReady installs the empty
 * view and the click listener, fills the adapter from the local database in mode 2, and starts a
 * delayed refresh. refresh() runs a first-page task held in dataSource, and onLoadFinished() runs
 * a paging task held in cachedSource, using a cursor taken from the last item. Each method returns
 * early while either task is running. Each task hands its result to a callback object, and tapping
 * a row opens that post's comment list.
 */
package com.valbelix.xueba.ui.circle;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.AbstractPostAdapter;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.EmptyView;
import com.valbelix.xueba.view.ListFootView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPostList extends FragmentPullToRefreshListBase implements AdapterView.OnItemClickListener {

    // 1: 精华区, 2: 我的话题, 3: 用户话题
    protected int postMode;
    protected int forumId;
    protected EmptyView emptyView;
    protected ListFootView footView;

    protected String uid = null;// 查询作者id
    protected boolean hasMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // getArguments() must be non-null here; a missing key leaves the mode or forum id at 0 and
        // uid null.
        postMode = data.getInt("extra_post_mode");
        forumId = data.getInt("extra_forum_id");
        uid = data.getString("extra_uid");
    }

    /**
     * Only mode 2 has a local copy, stored under category 3 and read in _id order; every other
     * mode returns null, so the list stays empty until the network load finishes.
     */
    protected List loadCachedPosts() {
        List posts = null;
        if (postMode == 2) {
            posts = DaoProvider.getCircleDao(context).queryPosts(3, "_id ASC");
        }
        return posts;
    }

    @Override
    protected void onAdapterReady() {
        super.onAdapterReady();
        emptyView = new EmptyView(context);
        pullToRefreshList.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);

        List posts = loadCachedPosts();
        if (posts != null) {
            adapter.refresh(posts);
        }

        // The initial fetch goes through the pull-to-refresh widget rather than calling refresh()
        // directly, so any cached rows shown above stay visible until it completes.
        UiUtil.refreshDelayed(pullToRefreshList);
        applyTheme();
    }

    @Override
    protected void onListConfigured() {
        footView = new ListFootView(context);
        listView.addFooterView(footView);
    }

    @Override
    protected BaseListAdapter createAdapter() {
        // Defaults are feed type 2 and the row layout saved under "post_item_mode" (1 if unset);
        // modes 2 and 3 ignore that preference and force feed type 3 with layout 1.
        int feedType = 2;
        int viewType = PreferenceHelper.getInstance(context).getInt("post_item_mode", 1);
        if (this.postMode == 2 || this.postMode == 3) {
            feedType = 3;
            viewType = 1;
        }
        return new AbstractPostAdapter(context, feedType, viewType);
    }

    @Override
    protected void refresh() {
        // Both task slots are checked, so a pull never overlaps a page load that is still running.
        if (cachedSource != null && cachedSource.isRunning())
            return;
        if (dataSource != null && dataSource.isRunning())
            return;
        dataSource = new LoadPostsTask(context, null);
        dataSource.setCallback(new PostListLoadCallback(this));
        dataSource.execute(new Void[] {});
    }

    @Override
    protected void onLoadFinished() {
        if (dataSource != null && dataSource.isRunning())
            return;
        if (cachedSource != null && cachedSource.isRunning())
            return;
        // An empty adapter leaves the cursor null, which the task treats as a first-page request;
        // in mode 2 that also replaces the local cache.
        String cursor = null;
        if (adapter.getCount() > 0) {
            Post post = (Post) adapter.getItem(adapter.getCount() - 1);
            if (post != null) {
                // The elite list pages by the time a post was added to elite, while the other
                // lists page by id: a last post with postId 500 gives cursor "499".
                if (postMode == 1) {
                    cursor = String.valueOf(post.eliteAddTime);
                } else {
                    cursor = String.valueOf(post.postId - 1);
                }
            }
        }
        cachedSource = new LoadPostsTask(context, cursor);
        cachedSource.setCallback(new PostListPagingCallback(this));
        cachedSource.execute(new Void[]{});
    }

    class LoadPostsTask extends BaseApiTask {

        private String cursor;

        public LoadPostsTask(Context context, String cursor) {
            super(context);
            this.cursor = cursor;
            setShowMessage(true);
        }

        @Override
        protected Object doInBackground() {
            return loadPosts();
        }

        protected ApiResult loadPosts() {
            ApiResult result;
            // Result codes used here: 2 when offline (no request is made), 1 when there is no
            // response or anything throws, and 0 with the parsed list on success.
            if (!NetworkUtils.isConnected(context)) {
                result = ApiResult.of(2);
            } else {
                ForumApi api = new ForumApi(context);
                HttpResponse response = null;
                int feedType = 1;
                try {
                    if (postMode == 1) {
                        // 精华区帖子列表
                        response = api.getPosts(String.valueOf(forumId), "elite", null, cursor);
                    } else if (postMode == 3) {
                        // 用户帖子列表
                        response = api.getUserPosts(uid, cursor);
                    } else if (postMode == 2) {
                        // 我的帖子列表
                        feedType = 3;
                        response = api.getUserPosts(uid, cursor);
                    }
                    // The response stays null for any postMode other than 1, 2 or 3.
                    if (response == null) {
                        result = ApiResult.of(1);
                    } else {
                        JSONObject respObj = response.toJSONObject();
                        // A non-null result from parseResponse is returned as it stands; only a
                        // null result goes on to read data.posts.
                        result = parseResponse(respObj);
                        if (result == null) {
                            JSONObject dataJson = respObj.getJSONObject("data");
                            JSONArray postJson = dataJson.getJSONArray("posts");
                            int length = postJson.length();
                            List<Post> postList = new ArrayList<Post>(length);
                            for (int i = 0; i < length; ++i) {
                                Post post = new Post(postJson.getJSONObject(i), feedType, 1);
                                post.isTop = false;
                                postList.add(post);
                            }
                            // Saved under the same category 3 that loadCachedPosts reads back.
                            if (postMode == 2) {
                                // 第一页时替换本地缓存
                                DaoProvider.getCircleDao(context).saveLocalPosts(postList, 3, cursor == null);
                            }
                            result = ApiResult.of(0, null, postList);
                        }
                    }
                } catch (Exception e) {
                    result = ApiResult.of(1);
                }
            }
            return result;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter indices exclude the list's header rows, so the header count is subtracted from
        // the clicked position.
        Post post = (Post)adapter.getItem(position - listView.getHeaderViewsCount());
        if (post != null) {
            String title = null;
            if (postMode == 2) {
                title = "我的话题";
            } else if (postMode == 3) {
                title = "用户话题列表";
            } else if (postMode == 1) {
                title = "精华区";
            }
            // For a mode outside 1 to 3, the title passed on stays null.
            CommentListActivity.launch(context, post, -1L, null, title);
        }
    }

    private void applyTheme() {
        // The page background is bound on the list inside contentView, and the row background and
        // text colour are bound inside the list's rows; both binders are combined into
        // themeApplier. It runs once, from onAdapterReady.
        ThemeAttrBinder listBinder = new ThemeAttrBinder((ViewGroup) contentView);
        listBinder.bindBackgroundColor(R.id.listview, R.attr.page_background_color);
        ThemeAttrBinder itemBinder = new ThemeAttrBinder(listView);
        itemBinder.bindItemBackground(R.id.ll_abstract_root, R.attr.item_list_bg_color);
        itemBinder.bindTextColor(R.id.item_post_content, R.attr.item_text_color);
        themeApplier = new ThemeBuilder(FragmentPostList.this)
                .addSetter(listBinder)
                .addSetter(itemBinder).build();
    }

}
