/*
 * Click listener that calls handleExit on the ReplyActivity, whichever view was clicked.
 */
package com.valbelix.xueba.ui.circle;

import android.view.View;

class ReplySendClickListener implements View.OnClickListener {

    final ReplyActivity owner;

    ReplySendClickListener(ReplyActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.handleExit();
    }

}
