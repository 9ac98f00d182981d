/*
 * Opens the screen for a tapped chat-list row. System sessions (state 2) go to SystemMsgActivity,
 * and conversation sessions (state 1) open ChatActivity for the conversation's user name. Any
 * other state does nothing.
 */
package com.valbelix.xueba.ui.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.valbelix.xueba.entity.Session;
import com.valbelix.xueba.ui.circle.SystemMsgActivity;

class SessionItemClickListener implements AdapterView.OnItemClickListener {
    final FragmentChatList fragment;

    SessionItemClickListener(FragmentChatList fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Subtracting the header rows maps the list position to an adapter index; with no headers
        // the two are equal.
        Session session = (Session) this.fragment.adapter.getItem(
                i - this.fragment.listView.getHeaderViewsCount());

        // 2: 系统消息, 1: 会话
        if (session.state == 2) {
            Intent intent = new Intent(this.fragment.getActivity(), SystemMsgActivity.class);
            this.fragment.startActivity(intent);

        } else if (session.state == 1) {
            // The chat id is taken from the SDK conversation's user name, not from
            // session.easemobId.
            String easemobId = session.conversation.getUserName();
            ChatActivity.start(this.fragment.getActivity(), easemobId, null, null);
        }
    }
}
