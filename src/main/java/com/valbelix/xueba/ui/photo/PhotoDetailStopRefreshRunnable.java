/*
 * Runnable that, when run, calls k on the refreshLayout of the held detail view.
 */
package com.valbelix.xueba.ui.photo;

class PhotoDetailStopRefreshRunnable implements Runnable {

    final PhotoDetailView view;

    PhotoDetailStopRefreshRunnable(PhotoDetailView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.refreshLayout.k();
    }

}
