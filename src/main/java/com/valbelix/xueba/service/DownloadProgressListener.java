package com.valbelix.xueba.service;

import com.valbelix.lib.download.FileDownloader;

class DownloadProgressListener implements FileDownloader.ProgressListener {

    final DownloadService.DownloadTask owner;

    DownloadProgressListener(DownloadService.DownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressUpdate(int progress) {
        owner.onProgress(new Integer[]{progress});
    }
}
