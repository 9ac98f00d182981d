/*
 * Base class for message-list fragments: it first shows stored messages, then refreshes and pages
 * further back. When the adapter is ready it sets an empty view and runs MessageLoadTask, which
 * queries the circle DAO by the current user's uid and the subclass's type, refreshes the adapter
 * and then calls loadMore. refresh and onLoadFinished each start a receiver-package
 * MessageLoadTask, but only when neither dataSource nor cachedSource is running. Subclasses set
 * type in onCreate and supply the adapter.
 */
package com.valbelix.xueba.ui.circle;

import android.os.Bundle;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Message2;
import com.valbelix.xueba.entity.circle.MessageCircle;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.view.EmptyView;
import com.valbelix.xueba.view.ListFootView;

import java.util.List;

public abstract class FragmentMessageList extends FragmentPullToRefreshListBase implements FragmentSwitcher.TabListener{
	
	protected User user;
	protected String type = MessageCircle.typeList;
	protected ListFootView footView;
	protected boolean hasMore = true;
	
	protected EmptyView emptyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = AccountManager.getInstance(context).getUser();
	}
	
	@Override
	protected void onAdapterReady() {
		emptyView = new EmptyView(context);
		pullToRefreshList.setEmptyView(emptyView);
		new MessageLoadTask().start(new Void[]{});
	}
	
	@Override
	protected void onListConfigured() {
		footView = new ListFootView(context);
		listView.addFooterView(footView);
	}
	
	public void loadMore() {
		if(hasMore){
			pullToRefreshList.postDelayed(new MessageListVisibleRunnable(this), 300);
		}
	}
	
	public void notifyDataChanged(){}
	
	@Override
	protected void refresh() {
		// Skips the request while either task is still running, so a refresh and a page load are
		// never started on top of each other.
		if((dataSource == null || !dataSource.isRunning()) && (cachedSource == null || !cachedSource.isRunning())){
			dataSource = new com.valbelix.xueba.receiver.MessageLoadTask(context, user.uid, type, null);
			dataSource.setCallback(new MessageListLoadCallback(this));
			dataSource.start(new Void[]{});
		}
	}
	
	@Override
	protected void onLoadFinished() {
		if((dataSource == null || !dataSource.isRunning()) && (cachedSource == null || !cachedSource.isRunning())){
			// Page older messages, starting below the id of the last loaded one
			String sinceId = null;
			// Example: a last item with messageId 1200 gives sinceId "1199". An empty list leaves
			// sinceId null.
			if(adapter.getCount() > 0){
				Message2 lastMessage = (Message2) adapter.getItem(adapter.getCount() - 1);
				if(lastMessage != null)
					sinceId = String.valueOf(lastMessage.messageId - 1);
			}
			cachedSource = new com.valbelix.xueba.receiver.MessageLoadTask(context, user.uid, type, sinceId);
			cachedSource.setCallback(new MessageListPagingCallback(this));
			cachedSource.start(new Void[]{});
		}
	}
	
	@Override
	public void onTabChanged() {
		if(listView == null) return;
		// Past the 20th visible item the list jumps straight to the top; closer in, it scrolls
		// there smoothly.
		if(listView.getFirstVisiblePosition() > 20){
			listView.setSelection(0);
		}else{
			listView.smoothScrollToPosition(0);
		}
	}
	
	class MessageLoadTask extends ApiRequest{

		@Override
		protected void onResult(Object result) {
			onMessagesLoaded((List) result);
		}

		@Override
		protected Object runInBackground() {
			return loadMessages();
		}
		
		protected List loadMessages(){
			return DaoProvider.getCircleDao(FragmentMessageList.this.context).queryMessages(user.uid, type);
		}
		
		protected void onMessagesLoaded(List messages) {
			// The base onResult runs before the adapter is filled. A null list leaves the adapter
			// unchanged, but loadMore still runs.
			super.onResult(messages);
			if(adapter != null && messages != null){
				adapter.refresh(messages);
			}
			loadMore();
		}
		
	}
		
}
