/*
 * Runnable that restarts all of the tag view's animations when run.
 */
package com.valbelix.xueba.view;

class TagViewUpdateTask implements Runnable {

    final TagView view;

    TagViewUpdateTask(TagView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.restartAnimations();
    }

}
