/*
 * Shows the forums a given user belongs to as a pull-to-refresh list, and opens a forum when its
 * row is tapped. The user comes from the fragment arguments in onCreate. Once the adapter is
 * ready, a refresh is posted that starts ForumLoadTask in the background. The task asks ForumApi
 * for that user's forums, turns the data.forums array into Forum objects and hands an ApiResult to
 * ForumListLoadCallback. ForumAdapter draws each Forum into a reused row whose child views are
 * cached in a ForumViewHolder.
 */
package com.valbelix.xueba.ui.circle;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentForumList extends FragmentPullToRefreshListBase implements AdapterView.OnItemClickListener {
	
	/**
	 * Read from the "extra_user" argument; its uid chooses whose forums are loaded, so the
	 * arguments must carry it before onCreate runs.
	 */
	private User user;
	/**
	 * Holds the most recent load task; each refresh call replaces it with a new one.
	 */
	private BaseApiTask loadTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getArguments().getParcelable("extra_user");
		scrollListenerEnabled = false;
	}
	
	@Override
	protected void onAdapterReady() {
		super.onAdapterReady();
		listView.setOnItemClickListener(this);
		// The first load goes through a runnable posted 500 ms later instead of calling refresh
		// here directly.
		pullToRefreshList.postDelayed(new ForumListRefreshRunnable(this), 500);
		applyTheme();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions include header views, so the header count is subtracted to get the
		// adapter index; a null item opens nothing.
		Forum forum = (Forum) adapter.getItem(position - listView.getHeaderViewsCount());
		if(forum != null)
			UiUtil.openForumList(context, 0, forum, "用户圈子");
	}
	
	@Override
	protected BaseListAdapter createAdapter() {
		return new ForumAdapter(context);
	}
	
	@Override
	public void refresh() {
		// Each refresh builds and starts a new task, and its result reaches the fragment through
		// ForumListLoadCallback.
		loadTask = new ForumLoadTask(context);
		loadTask.setCallback(new ForumListLoadCallback(this));
		loadTask.start(new Void[]{});
	}
	
	private void applyTheme(){
		ThemeAttrBinder backgroundApplier = new ThemeAttrBinder((ViewGroup)contentView);
		backgroundApplier.bindBackground(R.id.root, R.attr.page_background_color);
		backgroundApplier.bindBackground(R.id.listview, R.attr.page_background_color);
		
		ThemeAttrBinder listApplier = new ThemeAttrBinder(listView);
		listApplier.bindBackgroundDrawable(R.id.item_circle_head_root, R.attr.item_circle_bg);
		listApplier.bindBackground(R.id.item_circle_foot_divide, R.attr.dividing_line_color);
		
		// Both binders are registered so the theme manager can reapply the page, list, row and
		// divider colours to this fragment.
		themeApplier = new ThemeManager.ThemeBuilder(FragmentForumList.this)
				.add(backgroundApplier)
				.add(listApplier)
				.build();
	}
	
	class ForumLoadTask extends BaseApiTask{

		public ForumLoadTask(Context context) {
			super(context);
		}
		
		@Override
		protected Object runInBackground() {
			return loadForums();
		}
		
		/**
		 * Returns code 1 for a null response, a missing forums array or any exception. A non-null
		 * result from parseResponse is returned unchanged. Otherwise it returns code 0 with the
		 * parsed list.
		 */
		protected ApiResult loadForums() {
			try {
				HttpResponse response = new ForumApi(context)
					.getUserForumsOf(FragmentForumList.this.user.uid);
				if (response == null) {
					return ApiResult.of(1);
				}
				JSONObject jObject = response.toJSONObject();
				ApiResult result = parseResponse(jObject);
				if (result != null) {
					return result;
				}

				JSONObject jData = jObject.getJSONObject("data");
				JSONArray jForums = jData.optJSONArray("forums");
				if (jForums == null) {
					return ApiResult.of(1);
				}
				
				int len = jForums.length();
				// Sized to the array length; one Forum is added per entry, in server order.
				List<Forum> forums = new ArrayList<Forum>(len);
				for(int i = 0; i < len; i++){
					JSONObject jForum = jForums.optJSONObject(i);
					Forum forum = new Forum(jForum, 0, "", 0);
					forums.add(forum);
				}
				return ApiResult.of(0, null, forums);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ApiResult.of(1);
		}
		
	}
	
	static class ForumAdapter extends BaseListAdapter{
		private int margin;
		
		public ForumAdapter(Context context) {
			super(context, new ArrayList<Forum>());
			// Horizontal inset in pixels, given to every row's divider except the last row's.
			margin = context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ForumViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_circle_custom, parent, false);
				holder = new ForumViewHolder();
				holder.avatar = (CircleImageView) convertView.findViewById(R.id.item_circle_icon);
				holder.recommendLabel = (TextView) convertView.findViewById(R.id.item_circle_recommend);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_circle_name);
				holder.contentView = (TextView) convertView.findViewById(R.id.item_circle_content);
				holder.dividerView = convertView.findViewById(R.id.item_circle_foot_divide);
				holder.headRootView = convertView.findViewById(R.id.item_circle_head_root);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
				convertView.setTag(holder);
			}else{
				holder = (ForumViewHolder) convertView.getTag();
			}
			final Forum forum = (Forum) getItem(position);
			holder.nameView.setText(forum.name);
			holder.contentView.setText(forum.intro);
			ImageLoaderUtil.displayImage(forum.pic, holder.avatar);
			// Hidden on every bind because this adapter never fills these views, and a recycled
			// row must not keep them visible.
			holder.imageView.setVisibility(View.GONE);
			holder.recommendLabel.setVisibility(View.GONE);
			
			// The last row's divider spans the full width
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.dividerView.getLayoutParams();
			// Both branches set the margins because rows are recycled. With 5 items, positions 0
			// to 3 get the inset on both sides and position 4 gets 0.
			if(position < getCount() - 1){
				params.leftMargin = margin;
				params.rightMargin = margin;
			}else{
				params.leftMargin = 0;
				params.rightMargin = 0;
			}
			holder.dividerView.setLayoutParams(params);
			return convertView;
		}
		
	}
	
	static class ForumViewHolder{
		public TextView nameView;
		public TextView contentView;
		public CircleImageView avatar;
		public TextView recommendLabel;
		public ImageView imageView;
		public View dividerView;
		public View headRootView;
	}

}
