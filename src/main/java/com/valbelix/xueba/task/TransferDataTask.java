package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.xueba.common.FileConfig;

import java.io.File;

/**
 * Moves the audio and article files that older versions kept in the app's internal storage to
 * their folders on the SD card, where the current version reads them. Run once on an upgrade
 * while the SD card is mounted.
 */
public class TransferDataTask extends ApiRequest<Void, Void, Void> {
	private final Context appContext;

	public TransferDataTask(Context context) {
		appContext = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground() {
		transfer(new File(appContext.getFilesDir(), "audio"), FileConfig.getAudioDir());
		transfer(new File(appContext.getFilesDir(), "article"), FileConfig.getArticleDir());
		return null;
	}

	private static void transfer(File from, File to) {
		File[] files = from.listFiles();
		if (files == null || to == null) {
			return;
		}
		for (File file : files) {
			File target = new File(to, file.getName());
			if (file.isFile() && (target.exists() || FileUtils.copyFile(file, target))) {
				FileUtils.delete(file);
			}
		}
	}
}
