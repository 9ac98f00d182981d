/*
 * Shows the locally saved favorite posts, stored under local type 4, with pull-to-refresh and
 * load-more turned off. The list is rebuilt from the database in onResume and after each removal.
 * A long press on a row opens a context menu whose single entry deletes that post's favorite row,
 * logs an analytics event and reloads the list.
 */
package com.valbelix.xueba.ui.circle;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BasePostAdapter;
import com.valbelix.xueba.adapter.PostListAdapter;
import com.valbelix.xueba.db.ForumDao;
import com.valbelix.xueba.model.circle.Post;
import com.valbelix.xueba.view.EmptyView;

import java.util.HashMap;
import java.util.List;

public class FragmentFavorPost extends FragmentPostsBase {

	@Override
	protected void initConfig() {
		// Type 4 is both the local_type matched by the delete below and the type that queryPosts
		// reads.
		setType(4);
		// With refresh and load-more off, the database is the only source of rows.
		setRefreshEnabled(false);
		setLoadMoreEnabled(false);
	}

	@Override
	protected BasePostAdapter createAdapter() {
		return new PostListAdapter(context);
	}

	@Override
	protected void initViews() {
		EmptyView emptyView = new EmptyView(context);
		emptyView.setText(R.string.empty_text_post);
		pullListView.setEmptyView(emptyView);
		// Makes long presses on the list call onCreateContextMenu.
		registerForContextMenu(listView);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// info.position counts header views, so subtracting them gives the adapter index. For
		// example, with one header, row position 3 is adapter item 2.
		int position = info.position - listView.getHeaderViewsCount();
		Post post = (Post) adapter.getItem(position);
		if(post != null){
			// Item id 1 is the case handled in onContextItemSelected.
			menu.add(0, 1, 0, "取消收藏");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position - listView.getHeaderViewsCount();
		Post post = (Post) adapter.getItem(position);
		if(post != null){
			switch (item.getItemId()) {
			case 1:
				// Matching both post_id and local_type removes only the favorite entry, so rows
				// for the same post under other local types stay.
				ForumDao.getDbHelper(context).delete("post_local", "post_id = ? AND local_type = ?", new String[]{String.valueOf(post.postId), String.valueOf(4)});
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", "取消收藏话题");
				Analytics.onEvent(context, "click_favor", map);
				ToastHelper.show(context, R.string.favor_remove);
				// Reloads the whole list from the database instead of removing a single adapter
				// item.
				adapter.refresh(loadLocalPosts());
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected List loadLocalPosts() {
		// _id DESC lists the most recently inserted rows first.
		return ForumDao.getInstance(context).queryPosts(type, "_id DESC");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		adapter.refresh(loadLocalPosts());
	}

}
