/*
 * Dialog button listener that keeps the downloader, context and app, so pressing the button
 * resumes handleAppClick with the same arguments; which button was pressed is ignored.
 */
package com.valbelix.xueba.config;

import android.content.Context;
import android.content.DialogInterface;

import com.valbelix.xueba.entity.App;

class DownloadClickListener implements DialogInterface.OnClickListener {
	final AppDownloader downloader;
	final Context context;
	final App app;

	DownloadClickListener(AppDownloader downloader, Context context, App app) {
		this.downloader = downloader;
		this.context = context;
		this.app = app;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.downloader.handleAppClick(this.context, this.app);
	}
}
