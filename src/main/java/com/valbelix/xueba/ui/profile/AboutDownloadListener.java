/*
 * Reacts to the update library's download callbacks for the about screen: start and progress are
 * ignored, and a finished download is handed to the app's install routine.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.xueba.util.UrlRouter;
import com.umeng.update.UmengDownloadListener;

class AboutDownloadListener implements UmengDownloadListener {
	final AboutActivity activity;
	
	AboutDownloadListener(AboutActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void OnDownloadUpdate(int progress) {
		
	}
	
	@Override
	public void OnDownloadStart() {}

	@Override
	public void OnDownloadEnd(int code, String file) {
		// 1: download finished successfully
		if(code == 1 && FileUtils.fileExists(file)){
			UrlRouter.installApkFromUrl(activity, file);
		}
	}

}
