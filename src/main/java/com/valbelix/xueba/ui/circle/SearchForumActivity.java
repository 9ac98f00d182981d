/*
 * Searches forums for the keyword passed as "extra_keyword" and lists them, with a button on each
 * row to join or leave. onCreate shows the empty view with a searching message and starts
 * SearchForumTask. Its onResult installs a ForumAdapter over the parsed list, or shows a failure
 * text. Row icons read membership from the circle DAO on every bind. So onResume and the join/quit
 * hooks from BaseForumActionActivity only need to refresh the adapter, which stays null until
 * results arrive.
 */
package com.valbelix.xueba.ui.circle;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.EmptyView;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchForumActivity extends BaseForumActionActivity implements AdapterView.OnItemClickListener {

	private TitleView titleView;
	private ListView listView;
	private EmptyView emptyView;
	private ForumAdapter forumAdapter;
	private String keyword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		keyword = getIntent().getStringExtra("extra_keyword");
		// An empty or missing keyword finishes before any view is set up.
		if(TextUtils.isEmpty(keyword)) {
			finish();
			return;
		}
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_list);
		
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle(keyword);
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		
		emptyView = (EmptyView) findViewById(R.id.empty_view);
		// The list shows this view while it has no items; onResult hides it on success or changes
		// its text on failure.
		listView.setEmptyView(emptyView);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setText("正在查找...");
		applyTheme();
		
		new SearchForumTask(this).start();
	}
	
	private void applyTheme() {
	    ThemeAttrBinder binder = new ThemeAttrBinder(listView);
	    binder.backgroundColor(R.id.item_circle_foot_divide, R.attr.dividing_line_color);
	    binder.backgroundDrawable(R.id.linearlayout, R.attr.item_list_bg_color);
	    this.themeApplier = new ThemeBuilder(this).addSetter(binder).build();
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position is shifted by the header count so it indexes the adapter's list; a null item
		// opens nothing.
		Forum forum = (Forum) forumAdapter.getItem(position - listView.getHeaderViewsCount());
		if(forum != null) {
			UiUtil.openForumList(this, 0, forum, "搜索圈子");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding rows rereads membership from the DAO, so changes made while away show on
		// return.
		if(forumAdapter != null)
			forumAdapter.notifyDataSetChanged();
	}
	
	@Override
    protected void onJoinStart() {
	    if(forumAdapter != null)
	    	forumAdapter.notifyDataSetChanged();
    }
	
	@Override
    protected void onQuitStart() {
	    if(forumAdapter != null)
	    	forumAdapter.notifyDataSetChanged();
    }
	
	class ForumAdapter extends BaseListAdapter implements View.OnClickListener {

		public ForumAdapter(Context context, List<Forum> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchForumActivity.ForumViewHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_circle_search, null);
				holder = new SearchForumActivity.ForumViewHolder();
				holder.icon = (CircleImageView) convertView.findViewById(R.id.item_circle_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_circle_name);
				holder.contentView = (TextView) convertView.findViewById(R.id.item_circle_content);
				holder.divider = convertView.findViewById(R.id.item_circle_foot_divide);
				holder.actionImage = (ImageView) convertView.findViewById(R.id.imageview);
				convertView.setTag(holder);
			}else {
				holder = (SearchForumActivity.ForumViewHolder) convertView.getTag();
			}
			
			Forum forum = (Forum) getItem(position);
			
			holder.nameView.setText(forum.name);
			holder.contentView.setText(forum.intro);

			// Membership is read from the DAO on each bind to choose the delete or add icon.
			if(DaoProvider.getCircleDao(context).isJoined(1, forum.forumId)) {
				holder.actionImage.setImageResource(R.drawable.ic_circle_delete);
			}else {
				holder.actionImage.setImageResource(R.drawable.ic_circle_add);
			}
			// The Forum is stored on the button's tag so the one shared listener, the adapter,
			// knows which row was tapped.
			holder.actionImage.setTag(forum);
			holder.actionImage.setOnClickListener(this);
			ImageLoaderUtil.displayImage(forum.pic, holder.icon);
			
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Taps on the action image use the same DAO check as getView: joined forums are quit
			// and all others joined.
			switch(v.getId()) {
			case R.id.imageview:
				Object tag = v.getTag();
				if(tag != null && tag instanceof Forum) {
					Forum forum = (Forum) tag;
					switch(v.getId()) {
					case R.id.imageview:
						if(DaoProvider.getCircleDao(context).isJoined(1, forum.forumId)) {
				       		quitForum(forum);
			        	}else {
			        		joinForum(forum);
			        	}
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Holds a row's views on its tag so recycled rows skip findViewById.
	 */
	static class ForumViewHolder {
		public CircleImageView icon;
		public TextView nameView;
		public TextView contentView;
		public View divider;
		public ImageView actionImage;
	}
	
	
	class SearchForumTask extends BaseApiTask {

		public SearchForumTask(Context context) {
			super(context);
		}

		@Override
		protected ApiResult request() {
			return loadForums();
		}
		
		/**
		 * A non-null parseResponse result is returned as is. Otherwise data.forums is parsed into
		 * Forum objects, skipping entries that are not JSON objects; three entries with one number
		 * among them give a list of two. Any exception, such as a missing data key, returns type
		 * 1.
		 */
		protected ApiResult loadForums() {
			ForumApi forumApi = new ForumApi(context);
			try {
				JSONObject resObj = forumApi.searchForums(keyword).asJson();
				
				ApiResult baseResult = parseResponse(resObj);
				if(baseResult != null)
					return baseResult;
				
				JSONArray array = resObj.getJSONObject("data").getJSONArray("forums");
				int size = array.length();
	            List<Forum> result = new ArrayList<Forum>(size);
	            for(int i = 0 ; i < size ; i ++) {
		            JSONObject forumObj = array.optJSONObject(i);
		            if(forumObj == null)
		            	continue;
		            result.add(new Forum(forumObj, -1, null, 0));
	            }
	            // The list travels in result.data and is cast back in onResult.
	            return ApiResult.of(0, null, result);
			}catch(Exception e) {
				e.printStackTrace();
			}
            return ApiResult.of(1);
		}
		
		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			// Type 0 installs a new adapter and hides the empty view; any other type leaves the
			// list empty and changes the text.
			if(result.type == 0) {
				forumAdapter = new ForumAdapter(context, (List<Forum>) result.data);
				listView.setAdapter(forumAdapter);
				emptyView.setVisibility(View.INVISIBLE);
			}else {
				emptyView.setText("请求失败");
			}
		}
	}
}
