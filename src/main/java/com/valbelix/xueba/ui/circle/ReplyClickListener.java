/*
 * Click listener that calls sendReply on the ReplyActivity, whichever view was clicked.
 */
package com.valbelix.xueba.ui.circle;

import android.view.View;

class ReplyClickListener implements View.OnClickListener {

    final ReplyActivity owner;

    ReplyClickListener(ReplyActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.sendReply();
    }
}
