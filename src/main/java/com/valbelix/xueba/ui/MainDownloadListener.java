/*
 * Listens to an update download and ignores start and progress events, acting only when the
 * download ends.
 */
package com.valbelix.xueba.ui;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.xueba.util.UrlRouter;
import com.umeng.update.UmengDownloadListener;

class MainDownloadListener implements UmengDownloadListener {
	private final MainActivity activity;
	
	MainDownloadListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void OnDownloadUpdate(int progress) {
	}
	
	@Override
	public void OnDownloadStart() {
	}
	
	@Override
	public void OnDownloadEnd(int result, String file) {
		// 1表示下载成功
		if(result == 1 && FileUtils.fileExists(file)) {
			UrlRouter.installApk(activity, android.net.Uri.fromFile(new java.io.File(file)));
		}
		
	}
	
}
