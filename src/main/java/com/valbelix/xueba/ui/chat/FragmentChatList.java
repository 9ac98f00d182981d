/*
 * Tab fragment that lists the signed-in user's chat sessions, newest first. loadSessions reads the
 * user's sessions from SessionDao and appends a synthetic system-message session when
 * MessageCountManager reports an update time. It then sorts them with SessionTimeComparator and
 * hands the list to ChatListAdapter. This reload runs on every onResume, after a delete and from
 * refreshChatList. Long-pressing a conversation row offers to mark it read or delete it, and
 * either action sends a local REFRESH_MSG broadcast. Row taps go to SessionItemClickListener.
 */
package com.valbelix.xueba.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.ChatListAdapter;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.config.MessageCountManager;
import com.valbelix.xueba.db.SessionDao;
import com.valbelix.xueba.entity.Session;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.FragmentBaseNightMode;
import com.valbelix.xueba.view.EmptyView;

import java.util.Collections;
import java.util.List;

public class FragmentChatList extends FragmentBaseNightMode implements FragmentSwitcher.TabListener {

	protected Context context;
	/**
	 * rootView and the views and adapter below are built once in onCreateView and stay null until
	 * then.
	 */
	protected View rootView;
	protected ChatListAdapter adapter;
	protected PullToRefreshListView pullListView;
	protected ListView listView;
	protected EmptyView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view tree is built only on the first call and reused afterwards, since the fragment
		// keeps rootView across view recreation.
		if (rootView == null) {
			rootView = inflater
					.inflate(R.layout.layout_pull_list, container, false);
			pullListView = (PullToRefreshListView) rootView
					.findViewById(R.id.listview);
			// Pull-to-refresh is turned off, so the widget serves only as a list with an empty
			// view.
			pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
			listView = pullListView.getRefreshableView();
			listView.setDivider(null);
			listView.setDividerHeight(0);
			
			emptyView = new EmptyView(context);
			pullListView.setEmptyView(emptyView);
			
			adapter = new ChatListAdapter(getActivity());
			listView.setAdapter(adapter);
            listView.setOnItemClickListener(new SessionItemClickListener(this));
			registerForContextMenu(listView);
			applyTheme();
		}

		// A reused rootView may still be attached to its old container, and Android throws when
		// adding a view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        // Positions count list header rows, so the header count is subtracted to get the adapter
        // index; with one header, position 3 maps to item 2.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Session session = (Session) adapter.getItem(
                info.position - listView.getHeaderViewsCount());

        // 1: 会话
        if (session != null && session.state == 1) {

            // Menu items appear only for state 1 sessions. The header shows the nickname, or the
            // chat id when no user is attached, and item ids 1 and 2 are matched in
            // onContextItemSelected.
            if (session.user != null) {
                menu.setHeaderTitle(session.user.nickname);
            } else {
                menu.setHeaderTitle(session.easemobId);
            }

            menu.add(Menu.NONE, 1, Menu.NONE, "标为已读");
            menu.add(Menu.NONE, 2, Menu.NONE, "删除该聊天");
        }
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Android offers the selection to each fragment until one returns true; a tab the user
		// cannot see returns false so the visible one handles it.
		if (!getUserVisibleHint())
			return false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
        Session session = (Session) adapter.getItem(info.position - listView.getHeaderViewsCount());

        if (session != null) {
			switch (item.getItemId()) {
			case 1:
				// Clears the conversation's unread count in the SDK, redraws the rows and
				// broadcasts REFRESH_MSG.
				session.conversation.resetUnsetMsgCount();
                adapter.notifyDataSetChanged();
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						new Intent("com.valbelix.xueba.action.br.REFRESH_MSG"));
				break;
			case 2:
                // Deletes the stored session row for this user, then the SDK conversation, then
                // reloads the list from storage; this needs a signed-in user, since user.uid is
                // read directly.
                User user = AccountManager.getInstance(context).getUser();
                SessionDao.getInstance(context).delete(user.uid, session.easemobId);
                EMConversation conversation = session.conversation;
                EMChatManager.getInstance().deleteConversation(conversation.getUserName(), conversation.isGroup());
                adapter.refresh(loadSessions());
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						new Intent("com.valbelix.xueba.action.br.REFRESH_MSG"));
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onTabChanged() {
		if (listView != null) {
			// Beyond position 20 the list jumps straight to the top; closer than that it
			// smooth-scrolls there.
			if (listView.getFirstVisiblePosition() > 20)
				listView.setSelection(0);
			else
				listView.smoothScrollToPosition(0);
		}
	}

	public void refreshChatList() {
		// Does nothing until onCreateView has built the list and adapter.
		if (adapter != null && listView != null)
            adapter.refresh(loadSessions());
	}
	
	/**
	 * 装载本地的会话信息
	 */
	private List<Session> loadSessions() {
		
        // Requires a signed-in user, because user.uid is read without a null check.
        User user = AccountManager.getInstance(context).getUser();
        SessionDao sessionDao = SessionDao.getInstance(context);
        List<Session> sessions = sessionDao.listByUid(user.uid);

        // The system session joins the stored sessions in one list, so it sorts among them by
        // time.
        Session session = buildSystemSession();
        if (session != null) {
            sessions.add(session);
        }

        sortSessions(sessions);

        return sessions;
	}

    private Session buildSystemSession() {
        Session session = null;

        MessageCountManager mcm = MessageCountManager.getInstance(context);
        // The update time is in seconds, and a value of 0 or less means there is none, so no
        // system row is added.
        int timestamp = mcm.getSystemUpdateTime();
        if (timestamp > 0) {
            session = new Session();
            // 2: 系统消息
            session.state = 2;
            // The long literal makes the product long; for example, 1500000000 s becomes
            // 1500000000000 ms, which would overflow an int product.
            session.lastMessageTime = timestamp * 1000l;
        }

        return session;
    }

    private void sortSessions(List<Session> sessions) {
        // Sorts the list in place by lastMessageTime, newest first.
        SessionTimeComparator comparator = new SessionTimeComparator(this);
        Collections.sort(sessions, comparator);
    }

	@Override
	public void onResume() {
		super.onResume();
        // Reloads on every resume, so sessions changed while the tab was away appear.
        adapter.refresh(loadSessions());
		emptyView.setText(R.string.empty_text_chat);
	}
	
	/**
	 * Binds theme attributes to the page, the list and the list's item views, and stores the built
	 * applier in the inherited themeApplier field.
	 */
	private void applyTheme() {
		// 根布局
		ThemeAttrBinder tabRoot = new ThemeAttrBinder((ViewGroup)rootView);
		tabRoot.bindBackgroundColor(R.id.root, R.attr.page_background_color);
		tabRoot.bindBackgroundColor(R.id.listview, R.attr.page_background_color);
		
		// 条目元素
		ThemeAttrBinder contentRoot = new ThemeAttrBinder(listView);
		contentRoot.bindItemBackground(R.id.list_item_layout, R.attr.item_list_bg_color);
		contentRoot.bindTextColor(R.id.item_chat_user_name, R.attr.item_text_color);
		contentRoot.bindBackgroundColor(R.id.divide, R.attr.dividing_line_color);
		
		themeApplier = new ThemeManager.ThemeBuilder(this)
			.addSetter(contentRoot)
			.addSetter(tabRoot)
			.build();
	}

}
