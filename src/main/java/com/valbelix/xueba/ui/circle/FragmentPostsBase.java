/*
 * Shows a pull-to-refresh list of posts for one user, fetched from the API page by page. Fragment
 * arguments choose the list type and uid. Type 1 first shows posts cached by DataManager and
 * writes each fetched page back to that cache. initView fills the list from the cache, then starts
 * a refresh after a short delay. refresh and loadMore share two task fields, and each starts only
 * while neither task is running, so a reload and a page load never overlap.
 */
package com.valbelix.xueba.ui.circle;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.adapter.BasePostAdapter;
import com.valbelix.xueba.adapter.PostAdapter;
import com.valbelix.xueba.api.ApiRequest;
import com.valbelix.xueba.db.DataManager;
import com.valbelix.xueba.task.network.NetworkTask;
import com.valbelix.xueba.task.network.OnNetworkTaskListener;
import com.valbelix.xueba.task.network.TaskResult;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.view.EmptyView;
import com.valbelix.xueba.view.ListFootView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPostsBase extends FragmentPullToRefreshListBase implements AdapterView.OnItemClickListener{
	/**
	 * Types 1 and 2 both request posts; only type 1 reads and writes the cache. Any other value
	 * makes PostsTask return code 6.
	 */
	protected int listType = 2;
	protected String uid = null;
	
	protected ListFootView footView;
	protected EmptyView emptyView;
	
	/**
	 * Set to false after an empty page; nothing in this class sets it back to true.
	 */
	protected boolean canLoadMore = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments must be non-null here, or the getInt call throws a NullPointerException.
		Bundle data = getArguments();
		listType = data.getInt("extra_type", 2);
		uid = data.getString("extra_uid");
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		emptyView = new EmptyView(activity);
		pullToRefresh.setEmptyView(emptyView);
		
		listView.setOnItemClickListener(this);

		List<Post> postList = loadCachedPosts();
		if(postList != null){
			adapter.refresh(postList);
		}
		
		// The automatic refresh runs 500 ms later, after any cached posts are already on screen.
		pullToRefresh.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				pullToRefresh.doPullRefreshing(true, 200);
			}
		}, 500L);
	}
	
	@Override
	protected void initFooter() {
		super.initFooter();
		footView = new ListFootView(activity);
		listView.addFooterView(footView);
	}

	/**
	 * Returns null for every type except 1, leaving the adapter empty until the first refresh.
	 */
	protected List loadCachedPosts(){
		if(listType == 1){
			DataManager manager = DataManager.forPosts(activity);
			List<Post> posts = manager.queryPosts(3, "_id ASC");
			return posts;
		}
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// List positions include header rows, so the header count is subtracted to get the adapter
		// index.
		Post post = (Post) adapter.getItem(position - listView.getHeaderViewsCount());
		if(post != null){
			CommentListActivity.start(activity, post, -1L, null,
					listType == 1 ? "我的话题" : "用户话题列表");
		}
	}
	
	@Override
	protected BasePostAdapter createAdapter() {
		return new PostAdapter(activity);
	}
	
	@Override
	protected void refresh() {
		if((refreshTask == null || !refreshTask.isRunning())
				&& (loadMoreTask == null || !loadMoreTask.isRunning())){
			refreshTask = new PostsTask(activity, null);
			refreshTask.setListener(new OnNetworkTaskListener() {
				
				@Override
				public void onResult(int code, String errorMsg, Object data) {
					// The pull indicator stops for every outcome. Success with null data keeps the
					// old list, and a cancel shows no toast.
					pullToRefresh.onRefreshComplete();
					if(code == 0){
						if(data != null){
							adapter.refresh((List<Post>)data);
						}
					}else if(code != TaskResult.ERROR_CANCELED){
						ToastHelper.showToast(activity, errorMsg);
					}
				}
				
				@Override
				public void onPreExcute() {
					pullToRefresh.setRefreshing(true);
				}
			});
			refreshTask.execute(new Void[0]);
		}
	}

	@Override
	protected void loadMore() {
		if(canLoadMore && (refreshTask == null || !refreshTask.isRunning())
				&& (loadMoreTask == null || !loadMoreTask.isRunning())){
			// Pages backwards from the last post shown: if the last id is 1050, maxId is "1049".
			// An empty adapter sends null, which fetches the first page.
			String maxId = null;
			if(adapter.getCount() > 0){
				final Post lastPost = (Post)adapter.getItem(adapter.getCount() - 1);
				if(lastPost != null){
					maxId = String.valueOf(lastPost.id - 1L);
				}
			}
			loadMoreTask = new PostsTask(activity, maxId);
			loadMoreTask.setListener(new OnNetworkTaskListener() {
				
				@Override
				public void onResult(int code, String errorMsg, Object data) {
					if(code == 0){
						if(data != null && !((List<Post>)data).isEmpty()){
							adapter.addItems((List<Post>)data);
							footView.hideLoading();
						}else{
							// An empty page ends paging, and further loadMore calls do nothing.
							canLoadMore = false;
							footView.showNoMore();
						}
					}else{
						// On failure, the footer offers a retry that calls loadMore again, which
						// rechecks that no task is running.
						footView.showLoadError(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								loadMore();
							}
						});
						if(code != TaskResult.ERROR_CANCELED) {
							ToastHelper.showToast(activity, errorMsg);
						}
					}
				}
				
				@Override
				public void onPreExcute() {
					footView.showLoading();
				}
			});
			loadMoreTask.execute(new Void[0]);
		}
	}
	
	public class PostsTask extends NetworkTask{

		private String maxId;
		
		@Override
		protected Object doInBackground() {
			return loadPosts();
		}

		public PostsTask(Context context, String maxId) {
			super(context);
			this.maxId = maxId;
			setShowLoading(true);
		}

		/**
		 * Result codes: 2 with no network, 6 when no request was made, 1 for any exception while
		 * requesting or parsing, and 0 with the parsed post list. A non-null checkError result is
		 * returned as it is.
		 */
		protected TaskResult loadPosts() {
			HttpResponse response = null;
			TaskResult result;
			if(!NetworkUtils.isNetworkAvailable(context)){
				result = TaskResult.of(2);
			}else{
				ApiRequest request = new ApiRequest(context);
				try {
					switch (listType) {
					case 1:
					case 2:
						response = request.requestPosts(uid, maxId);
						break;
					default:
						break;
					}
					if (response == null) {
						result = TaskResult.of(6);
					} else {
						JSONObject json = response.asJson();
						result = checkError(json);
						// A null result from checkError is the only path that goes on to read
						// data.posts.
						if(result == null){
							JSONObject data = json.getJSONObject("data");
							JSONArray jsonArray = data.getJSONArray("posts");
							final int n = jsonArray.length();
							List<Post> posts = new ArrayList<Post>(n);
							JSONObject raw;
							// collect the posts
							for(int i = 0 ;i < n; i++){
							    raw = jsonArray.getJSONObject(i);
							    posts.add(new Post(raw, 3, 1));
							}
							if(listType == 1){
							    // The last argument is true only for a first page, when maxId is
							    // null.
							    DataManager.forPosts(context).savePosts(posts, 3, maxId == null);
							}
							return TaskResult.of(0, null, posts);
						}
					}
				} catch (Exception e) {
					result = TaskResult.of(1);
				}
			}
			return result;
		}
	}
}
