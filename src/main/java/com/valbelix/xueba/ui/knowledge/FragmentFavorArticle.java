/*
 * Shows the records loaded by the user DAO as a flat list with pull-to-refresh turned off, and
 * reloads them on every resume and after each removal. A tap branches on the record's level. Level
 * 1 looks up one row in data_article_table and opens ArticleActivity with that row's URL and name.
 * Level 2 opens WebViewActivity on the record's body, and any other level does nothing. A long
 * press offers one menu entry, which deletes the record from favor_table by id and reloads the
 * list.
 */
package com.valbelix.xueba.ui.knowledge;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Article;
import com.valbelix.xueba.entity.LegacyRecord;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.view.EmptyView;

import java.util.ArrayList;

public class FragmentFavorArticle extends CommonBaseFragment implements AdapterView.OnItemClickListener {
	protected Context context;
	protected View rootView;
	protected PullToRefreshListView pullToRefreshListView;
	protected ListView listView;
	protected CategoryAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is built once and kept in the field, so a recreated fragment view reuses
		// the same list, adapter and empty view instead of inflating them again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview, null);

			pullToRefreshListView = (PullToRefreshListView) rootView
					.findViewById(R.id.listview);
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
			listView = pullToRefreshListView.getRefreshableView();
			listView.setDivider(null);
			listView.setDividerHeight(0);

			EmptyView emptyView = new EmptyView(context);
			emptyView.setText(R.string.empty_text_knowledge);
			pullToRefreshListView.setEmptyView(emptyView);

			adapter = new CategoryAdapter(context);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			// Without this registration, long presses on the list would never reach
			// onCreateContextMenu.
			registerForContextMenu(listView);
		}

		// A cached root can still be attached to the container from the previous view. Detaching
		// it first avoids the IllegalStateException Android throws when a view that already has a
		// parent is added again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions include header rows, so the header count is subtracted to get the adapter
		// index. For example, with one header, a tap at position 3 reads adapter item 2.
		LegacyRecord item = (LegacyRecord) adapter.getItem(position
				- listView.getHeaderViewsCount());
		if (item == null) {
			return;
		}

		// For level 1 the record's count field is passed as the article_id to look up.
		if (item.level == 1) {
			Cursor cursor = DaoProvider.getDatabaseAccess(context)
					.query(
							"SELECT article_id, article_order, article_name, article_url, "
									+ "article_category_id, article_update_time, article_url_type, article_viewed "
									+ "FROM data_article_table WHERE article_id = ?",
							new String[] { String.valueOf(item.count) });
			if (cursor != null) {
				// Only the first matching row is read. The cursor is closed on both the found and
				// the not-found path before the method continues.
				if (cursor.getCount() > 0 && cursor.moveToNext()) {
					Article article = new Article();
					article.articleId = cursor.getInt(0);
					article.articleOrder = cursor.getInt(1);
					article.articleName = cursor.getString(2);
					article.articleUrl = cursor.getString(3);
					article.categoryId = cursor.getInt(4);
					article.updateTime = cursor.getInt(5);
					article.urlType = cursor.getString(6);
					article.viewed = cursor.getInt(7) == 1;
					cursor.close();
					// Only the article's URL and name go into the Intent, although every column
					// was copied into the Article.
					Intent intent = new Intent(context, ArticleActivity.class);
					intent.putExtra("extra_url", article.articleUrl);
					intent.putExtra("extra_title", article.articleName);
					startActivity(intent);
					return;
				}
				cursor.close();
			}
			// Reached when the query returned a null cursor or no rows.
			ToastHelper.showToast(context, "找不到改该文章");
		} else if(item.level == 2) {
			// Level 2 treats the record's body as the page URL and enables the favorite and share
			// actions in the web view.
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("url", item.body);
			intent.putExtra("extra_favor_enable", true);
			intent.putExtra("extra_share_enable", true);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here picks up changes to the stored records made while this fragment was not
		// in front.
		adapter.refresh();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		LegacyRecord item = (LegacyRecord) adapter.getItem(info.position - listView.getHeaderViewsCount());
		// Records whose id is -1 get no menu, so they cannot be removed from here. Menu item id 1
		// is the value onContextItemSelected switches on.
		if (item != null && item.id != -1) {
			menu.setHeaderTitle(item.title);
			menu.add(0, 1, 0, "取消收藏");
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Uses the same header adjustment as onItemClick, so both map a row to the same record.
		LegacyRecord favorItem = (LegacyRecord) adapter.getItem(menuInfo.position - listView.getHeaderViewsCount());
		if (favorItem == null) {
			return super.onContextItemSelected(item);
		}

		switch (item.getItemId()) {
		case 1:
			// Deletes by the record's id, then reloads at once so the row disappears without
			// waiting for the next resume.
			DaoProvider.getDatabaseAccess(context).delete("favor_table", "_id = ?",
					new String[] { String.valueOf(favorItem.id) });
			adapter.refresh();
			break;

		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Holds LegacyRecord rows. refresh() replaces the contents with what the favorite loader
	 * returns.
	 */
	class CategoryAdapter extends BaseListAdapter {
		/**
		 * Starts empty; rows only appear once refresh runs, which onResume does.
		 */
		public CategoryAdapter(Context context) {
			super(context, new ArrayList());
		}

		public void refresh() {
			refresh(DaoProvider.getUserDao(context).queryAll());
		}

		@Override
		public long getItemId(int position) {
			// The item id is the row position, not the record id, so deletion reads the record
			// itself instead of relying on this value.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			// The TextView is stored as the row's tag on first inflate and read back when a row is
			// reused, which avoids a findViewById call on every bind.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_category, null);
				textView = (TextView) convertView
						.findViewById(R.id.data_category_item_text);
				convertView.setTag(textView);
			} else {
				textView = (TextView) convertView.getTag();
			}

			LegacyRecord categoryItem = (LegacyRecord) getItem(position);
			textView.setText(categoryItem.title);
			convertView.setBackgroundResource(R.color.item_data_bg_color);
			return convertView;
		}

	}

}
