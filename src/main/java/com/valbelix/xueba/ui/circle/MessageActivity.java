/*
 * Shows the current user's messages, first from the local database and then from the server. On
 * creation, LocalMessageLoadTask fills the adapter from storage, and after 500 ms a server refresh
 * runs if the list is still empty. Pull-to-refresh loads the newest page with a null sinceId.
 * Scrolling to the end loads the next page from one below the last item's messageId. Every page
 * from the server is saved through ForumDao and resets the stored unread count. The three task
 * fields act as guards: refresh skips while a network load runs, and load-more also waits for the
 * local load. Tapping a row offers a reply or opening the original post.
 */
package com.valbelix.xueba.ui.circle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.db.ForumDao;
import com.valbelix.xueba.model.User;
import com.valbelix.xueba.model.circle.Message;
import com.valbelix.xueba.model.circle.Post;
import com.valbelix.xueba.task.BaseApiTask;
import com.valbelix.xueba.task.TaskResult;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.view.imageview.CircleImageView;
import com.valbelix.xueba.view.EmptyView;
import com.valbelix.xueba.view.ListFootView;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseBrightnessActivity implements AdapterView.OnItemClickListener{
	/**
	 * The logged-in user. Its uid selects the stored messages and is passed along when messages
	 * are parsed and saved.
	 */
	protected User user;
	
	protected TitleView titleView;
	protected PullToRefreshListView pullListView;
	protected ListView listView;
	protected MessageAdapter adapter;
	/**
	 * Kept in fields so refreshMessages and loadMoreMessages can check whether a load is still
	 * running.
	 */
	protected MessageLoadTask refreshTask,loadMoreTask;
	protected LocalMessageLoadTask localLoadTask;
	protected ListFootView footView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getUser();
		if(user == null){
			// Without a user the activity closes before any view is created, so no other field is
			// set.
			finish();
			return ;
		}
		setContentView(R.layout.activity_message_list);
		initViews();
	}
	
	private void initViews(){
		titleView = (TitleView) findViewById(R.id.title);
		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		pullListView.setPullToRefreshOverScrollEnabled(false);
		pullListView.setScrollingWhileRefreshingEnabled(true);
		EmptyView emptyView = new EmptyView(this);
		emptyView.setText(R.string.empty_text_message);
		pullListView.setEmptyView(emptyView);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshMessages();
			}
		});
		listView = pullListView.getRefreshableView();
		listView.setOnItemClickListener(this);
		// The footer is added before setAdapter, which older Android releases require for footer
		// views.
		addFooterView();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes header and footer views. For example, with getCount() of 22, a
				// scroll that stops with the last visible position at 20 or 21 triggers a load.
				if(view.getLastVisiblePosition() >= (view.getCount() - 1 - 1)
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					loadMoreMessages();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);
		// The refreshing indicator is shown in every case, but a server fetch is requested here
		// only if the local load has not filled the adapter within 500 ms.
		pullListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullListView.setRefreshing();
				if(adapter.getCount() <= 0){
					// 本地没有消息时从服务器获取
					refreshMessages();
				}
			}
		}, 500);
		localLoadTask = new LocalMessageLoadTask();
		localLoadTask.start(new Void[0]);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is a ListView position that includes headers. The menu actions subtract the
		// header count themselves.
		showItemMenu(position);
	}
	
	/**
	 * 显示评论相关的选项菜单
	 * @param position
	 */
	private void showItemMenu(final int position){
		String[] items = new String[]{"快速回复评论", "查看原文"};
		new AlertDialog.Builder(this)
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					replyToMessage(position);
					break;
				case 1:
					openOriginalPost(position);
					break;
				}
			}
		})
		.create().show();
	}
	
	final void replyToMessage(int position){
		// Converts the ListView position to an adapter index. For example, with one header,
		// position 1 is adapter item 0.
		Message message = (Message) adapter.getItem(position - listView.getHeaderViewsCount());
		if(message != null){
			Intent intent = new Intent(this, ReplyActivity.class);
			intent.putExtra("extra_message", message);
			startActivity(intent);
		}
	}
	
	final void openOriginalPost(int position){
		Message message = (Message) adapter.getItem(position - listView.getHeaderViewsCount());
		if(message != null){
			Post post = new Post();
			post.postId = message.postId;
			post.title = message.postTitle;
			post.forumId = message.forumId;
			post.forumName = message.forumName;
			post.localType = 1;
			Intent intent = new Intent(this, SubCommentListActivity.class);
			intent.putExtra("extra_comment_id", message.commentId);
			intent.putExtra("extra_post_id", message.postId);
			intent.putExtra("extra_post", post);
			intent.putExtra("extra_reply", false);
			startActivity(intent);
		}
	}
	
	private void addFooterView(){
		footView = new ListFootView(this);
		listView.addFooterView(footView);
	}
	
	final void refreshMessages(){
		// Skips when either network task is running. Unlike loadMoreMessages, it does not wait for
		// the local load.
		if((refreshTask == null || !refreshTask.isRunning())
				&& (loadMoreTask == null || !loadMoreTask.isRunning())){
			// A null sinceId requests the newest page, and the same null marks the save as a
			// refresh in loadMessagesFromServer.
			refreshTask = new MessageLoadTask(this, null);
			refreshTask.setListener(new MessageRefreshListener(this));
			refreshTask.start(new Void[0]);
		}
	}
	
	final void loadMoreMessages(){
		if((refreshTask == null || !refreshTask.isRunning())
				&& (loadMoreTask == null || !loadMoreTask.isRunning())
				&& (localLoadTask == null || !localLoadTask.isRunning())){
			String sinceId = null;
			// With an empty adapter, sinceId stays null, so load-more requests the same newest
			// page as a refresh.
			if(adapter.getCount() > 0){
				Message message = (Message) adapter.getItem(adapter.getCount() - 1);
				if(message != null){
					// One below the last adapter item's id. For example, a last messageId of 500
					// sends sinceId "499".
					sinceId = String.valueOf(message.messageId - 1);
				}
			}
			loadMoreTask = new MessageLoadTask(this, sinceId);
			loadMoreTask.setListener(new MessageLoadMoreListener(this));
			loadMoreTask.start(new Void[0]);
		}
	}
	
	/**
	 * 从服务器加载信息，用于刷新至首页或者加载后面
	 *
	 */
	class MessageLoadTask extends BaseApiTask{
		private String sinceId;
		
		public MessageLoadTask(Context context, String sinceId) {
			super(context);
			this.sinceId = sinceId;
			setSilent(true);
		}
		
		protected TaskResult loadMessagesFromServer(){
			// Every failure path returns a TaskResult.error with its own code. The catch below
			// turns any exception into code 1, so none escapes the task.
			if(!NetworkUtils.isConnected(context)){
				return TaskResult.error(2);
			}
			try{
				ForumApi forumApi = new ForumApi(context);
				HttpResponse response = forumApi.getMessages(sinceId, Message.TYPE_LIST, 20);
				if(response == null){
					return TaskResult.error(6);
				}
				JSONObject jsonObject = response.asJSONObject();
				// A non-null result from checkError ends the load and is returned unchanged.
				TaskResult jsonResponse = checkError(jsonObject);
				if(jsonResponse != null){
					return jsonResponse;
				}
				JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("messages");
				int length = jsonArray.length();
				List<Message> messages = new ArrayList<Message>();
				for(int i=0; i<length; i++){
					JSONObject temp = jsonArray.getJSONObject(i);
					messages.add(new Message(temp, Long.valueOf(user.uid)));
				}
				// Passing sinceId == null tells the DAO whether this page came from a refresh or
				// from load-more.
				ForumDao.getInstance(context).saveMessages(messages, user.uid, sinceId == null);
				
				// 未读消息数目设置为0
				PreferenceHelper.getInstance(context).putInt("int_unread_msg_count", 0);
				// Code 0, with the parsed list as the data the listeners receive.
				return TaskResult.create(0, null, messages);
			} catch (Exception e) {
				return TaskResult.error(1);
			}
		}

		@Override
		protected Object runInBackground() {
			return loadMessagesFromServer();
		}
		
	}
	
	/**
	 * 从本地加载信息
	 *
	 */
	class LocalMessageLoadTask extends ApiRequest{

		@Override
		protected void onResult(Object result) {
			// Routes the result through onLoadFinished, which calls the base onResult before
			// filling the adapter.
			onLoadFinished((List) result);
		}

		@Override
		protected Object runInBackground() {
			return loadInBackground();
		}

		protected List loadInBackground() {
			return ForumDao.getInstance(MessageActivity.this).queryMessages(user.uid);
		}

		protected void onLoadFinished(List result) {
			super.onResult(result);
			// A null result leaves the adapter's current items in place.
			if(adapter != null && result != null){
				adapter.setItems(result);
			}
		}
	}
	
	/**
	 * 消息适配器
	 *
	 */
	class MessageAdapter extends BaseListAdapter{
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private DisplayImageOptions displayOptions;
		private Drawable defaultAvatar;
		
		public MessageAdapter(Context context) {
			super(context, new ArrayList<Message>());
			displayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
			defaultAvatar = context.getResources().getDrawable(R.drawable.ic_avatar_default);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_message, null);
				holder = new MessageViewHolder();
				holder.iconView = (CircleImageView) convertView.findViewById(R.id.item_message_user_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_message_user_name);
				holder.timeView = (TextView) convertView.findViewById(R.id.item_message_add_time);
				holder.contentView = (TextView) convertView.findViewById(R.id.item_message_content);
				holder.targetContentView = (TextView) convertView.findViewById(R.id.item_message_target_content);
				holder.postView = (TextView) convertView.findViewById(R.id.item_message_post);
				holder.divideView = convertView.findViewById(R.id.item_message_divide);
				holder.footMarginView = convertView.findViewById(R.id.item_message_foot_margin);
				convertView.setTag(holder);
			} else {
				holder = (MessageViewHolder) convertView.getTag();
			}
			Message item = (Message) getItem(position);
			// Setting the default first keeps a reused row from showing the previous user's avatar
			// while the new one loads.
			holder.iconView.setImageDrawable(defaultAvatar);
			imageLoader.displayImage(item.createUserAvatar, holder.iconView, displayOptions);
			holder.nameView.setText(com.valbelix.xueba.utils.TextBitmapUtils.truncate(item.createUserName, 8));
			holder.timeView.setText("");
			holder.contentView.setText(item.getFormattedContent(context));
			// Type 1 quotes the post title and hides the post line and divider. Types 2 and 3
			// quote the target user's content and show the post line.
			if(item.type == 1){
				holder.postView.setVisibility(View.GONE);
				holder.divideView.setVisibility(View.GONE);
				// A null title is quoted as an empty string.
				holder.targetContentView.setText(com.valbelix.xueba.utils.TextBitmapUtils.formatQuote(context, "话题", item.postTitle == null ? "" : item.postTitle));
			} else if(item.type == 2 || item.type == 3){
				holder.postView.setVisibility(View.VISIBLE);
				holder.divideView.setVisibility(View.VISIBLE);
				// The quote is filled only when both the target name and the content are present.
				// Otherwise it is formatted with empty text.
				if(item.targetUserName != null && item.targetContent != null){
					holder.targetContentView.setText(com.valbelix.xueba.utils.TextBitmapUtils.formatQuote(context, com.valbelix.xueba.utils.TextBitmapUtils.truncate(item.targetUserName, 8), item.targetContent));
				} else {
					holder.targetContentView.setText(com.valbelix.xueba.utils.TextBitmapUtils.formatQuote(context, "", ""));
				}
				holder.postView.setText(EmotionText.getInstance(context).replaceEmotions(context, (CharSequence) ("话题：" + item.postTitle), EmotionText.getTextSize(context)));
			}
			// Only the last row hides its bottom margin. Other rows set it visible again, because
			// a reused view may have hidden it.
			if(position == getCount() - 1){
				holder.footMarginView.setVisibility(View.GONE);
			} else {
				holder.footMarginView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
		class MessageViewHolder{
			public CircleImageView iconView;
			public TextView nameView;
			public TextView timeView;
			public TextView contentView;
			public TextView targetContentView;
			public TextView postView;
			public View divideView;
			public View footMarginView;
		}
	}
}
