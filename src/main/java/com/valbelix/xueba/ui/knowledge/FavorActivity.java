/*
 * Lists the user's favorites loaded from DaoProvider's user dao and opens the one tapped. An entry
 * with level 1 has its article row looked up in data_article_table by the id held in count, then
 * opens in ArticleActivity; an entry with level 2 opens its body as a URL in WebViewActivity. A
 * long press offers removing the entry, which deletes its favor_table row by id and reloads the
 * list. BookmarkAdapter holds the loaded records and is reloaded on every onResume, so changes
 * made on other screens show when the user returns.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Article;
import com.valbelix.xueba.entity.LegacyRecord;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class FavorActivity extends BaseBrightnessActivity implements AdapterView.OnItemClickListener{
	protected TitleView titleView;
	protected ListView listView;
	protected BookmarkAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		listView = (ListView)findViewById(R.id.listview);
		titleView = (TitleView)findViewById(R.id.title);
		titleView.setTitle(R.string.title_bookmark);
		
		adapter = new BookmarkAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is used as the adapter index as it stands, and a null record ends the
		// tap with no action.
		LegacyRecord favorItem = adapter.getItemAt(position);
		if(favorItem == null)
			return;
		
		// type 1: local article, type 2: web link
		if(favorItem.level == 1){
			// The article id is stored in the record's count field. The query selects eight
			// columns that are read back by index 0 to 7 below, so their order must match those
			// reads.
			Cursor cursor = DaoProvider.getDatabaseAccess(this).query("SELECT article_id, article_order, article_name, article_url, article_category_id, article_update_time, article_url_type, article_viewed FROM data_article_table WHERE article_id = ?", new String[]{String.valueOf(favorItem.count)});
			if(cursor != null){
				if(cursor.getCount() > 0 && cursor.moveToNext()){
					Article article = new Article();
					article.articleId = cursor.getInt(0);
					article.articleOrder = cursor.getInt(1);
					article.articleName = cursor.getString(2);
					article.articleUrl = cursor.getString(3);
					article.categoryId = cursor.getInt(4);
					article.updateTime = cursor.getInt(5);
					article.urlType = cursor.getString(6);
					article.viewed = (cursor.getInt(7) == 1 ? true : false);
					// The cursor is closed here because this path returns early; the fall-through
					// path closes it below.
					cursor.close();
					
					// Only the URL and name of the loaded Article are passed to ArticleActivity.
					Intent intent = new Intent(this, ArticleActivity.class);
					intent.putExtra("extra_url", article.articleUrl);
					intent.putExtra("extra_title", article.articleName);
					startActivity(intent);
					return;
				}
				cursor.close();
			}
			// Reached when the cursor is null or holds no row.
			ToastHelper.showToast(this, "找不到改该文章");
		}else if(favorItem.level == 2){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", favorItem.body);
			intent.putExtra("extra_favor_enable", true);
			intent.putExtra("extra_share_enable", true);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up favorites added or removed while this screen was in the
		// background.
		adapter.refresh();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu position counts header views, so they are subtracted. With one header, position
		// 3 maps to adapter index 2.
		int index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position - listView.getHeaderViewsCount();
		LegacyRecord entity = adapter.getItemAt(index);
		// Rows whose id is -1 get no menu, so they cannot be removed.
		if(entity != null && entity.id != -1){
			menu.setHeaderTitle(entity.title);
			menu.add(0, 1, 0, "取消收藏");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = info.position - listView.getHeaderViewsCount();
		LegacyRecord entity = adapter.getItemAt(index);
		if(entity != null){
			switch (item.getItemId()) {
			case 1:
				// Deletes by the record's id, then refresh rereads the whole list so the row
				// disappears.
				DaoProvider.getDatabaseAccess(this).delete("favor_table", "_id = ?", new String[]{String.valueOf(entity.id)});
				adapter.refresh();
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	class BookmarkAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater inflater;
		/**
		 * A raw list, because the result of the dao's queryAll is stored as it is.
		 */
		private List items;
		
		public BookmarkAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			items = new ArrayList();
		}
		
		/**
		 * Clears the current list, replaces it with the list queryAll returns, and tells the
		 * ListView to redraw.
		 */
		public void refresh(){
			this.items.clear();
			this.items = DaoProvider.getUserDao(context).queryAll();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		/**
		 * The cast assumes the dao list holds only LegacyRecord objects.
		 */
		public LegacyRecord getItemAt(int position){
			return (LegacyRecord) items.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change whenever the list reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			// The row's TextView is cached as the view tag, so recycled rows skip findViewById.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_category, null);
				textView = (TextView) convertView.findViewById(R.id.data_category_item_text);
				convertView.setTag(textView);
			}else{
				textView = (TextView) convertView.getTag();
			}
			
			textView.setText(getItemAt(position).title);
			// The background is set on every bind, so recycled rows always get the same color.
			convertView.setBackgroundResource(R.color.item_data_bg_color);
			
			return convertView;
		}
		
	}

}
