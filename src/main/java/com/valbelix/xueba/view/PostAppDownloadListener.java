/*
 * Confirm handler of the prompt to download a promoted app. It starts the download through the
 * shared downloader and logs a click_download_app event. Cancelling does nothing.
 */
package com.valbelix.xueba.view;

import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.config.AppDownloader;
import com.valbelix.xueba.entity.App;
import com.valbelix.xueba.util.DialogUtils;

import java.util.HashMap;

/**
 * 前往下载应用
 */
class PostAppDownloadListener implements DialogUtils.ConfirmListener {
    final App app;

	final PostAppView postView;

    PostAppDownloadListener(PostAppView postView, App app) {
    	this.postView = postView;
        this.app = app;
    }

    @Override
    public void onConfirm() {
        AppDownloader appDownloader = AppDownloader.getInstance();
        appDownloader.startDownload(postView.context, app);
        // The post view's source value goes into the event as the from parameter.
        HashMap paramMap = new HashMap();
        paramMap.put("from", postView.source);
        Analytics.onEvent(postView.context, "click_download_app", paramMap);
    }

    @Override
    public void onCancel() {
        // Ignore
    }

}
