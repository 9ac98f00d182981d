/*
 * Clears the owner's suppressClick flag when run.
 */
package com.valbelix.xueba.ui.circle;

class SubCommentResetRunnable implements Runnable {

    final SubCommentListActivity owner;

    SubCommentResetRunnable(SubCommentListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.suppressClick = false;
    }
}
