/*
 * Runnable that starts the tag view's right animation when run.
 */
package com.valbelix.xueba.view;

class TagViewPostTask implements Runnable {

    final TagView view;

    TagViewPostTask(TagView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.startRightAnimation();
    }

}
