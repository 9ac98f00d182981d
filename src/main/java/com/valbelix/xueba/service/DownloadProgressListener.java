/*
 * Forwards each FileDownloader progress value to the owning DownloadTask, wrapped in a one-element
 * Integer array, the form its onProgress takes.
 */
package com.valbelix.xueba.service;

import com.valbelix.lib.net.FileDownloader;

class DownloadProgressListener implements FileDownloader.ProgressListener {

    final DownloadService.DownloadTask owner;

    DownloadProgressListener(DownloadService.DownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(int progress) {
        owner.onProgress(new Integer[]{progress});
    }
}
