/*
 * Handles a choice in a message's menu dialog. Item 0 replies to the message at the stored
 * position and item 1 opens its comments. Every click, including any other index, is logged as an
 * analytics event, which has empty params for those other indices.
 */
package com.valbelix.xueba.ui.circle;

import android.content.DialogInterface;

import com.valbelix.lib.util.Analytics;

import java.util.HashMap;

class MessageMenuClickListener implements DialogInterface.OnClickListener {

    final FragmentMessageCircleList owner;
    final int position;

    MessageMenuClickListener(FragmentMessageCircleList owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (which == 0) {
            params.put("事件", "快速回复");
            owner.replyToItem(position);
        } else if (which == 1) {
            params.put("事件", "查看全文");
            owner.openComments(position);
        }
        Analytics.onEvent(owner.context, "click_message_menu", params);
    }

}
