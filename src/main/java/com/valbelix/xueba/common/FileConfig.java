/*
 * Resolves folders under a "Xueba" directory in external storage, plus a few single file paths.
 * getSubFolder creates the requested folder and returns null when creation fails, so callers must
 * handle null. The image cache, audio, article and download folders also get a ".nomedia" file so
 * media scanners skip their contents.
 */
package com.valbelix.xueba.common;

import android.content.Context;
import android.os.Environment;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.Logger;

import java.io.File;

public class FileConfig {
	
	public static File getSubFolder(String subFolder) {
		// A null name is rejected at once. A failure to create the folder is only logged and
		// reported through a null return.
		if(subFolder == null) throw new NullPointerException("subFolder can not be null");
		
		File file = new File(Environment.getExternalStorageDirectory(), "Xueba");
		File subFile = new File(file, subFolder);
		if(!FileUtils.mkdirs(subFile)) {
			subFile = null;
			Logger.d("FileConfig", "create sub app folder failed : " + subFolder);
		} else {
			Logger.d("FileConfig", "create folder : " + subFile.getAbsolutePath());
		}
		return subFile;
	}
	
	public static File getImageCacheDir() {
		File imageCache = getSubFolder("imagecache");
		if(imageCache != null) {
			File noMedia = new File(imageCache, ".nomedia");
			FileUtils.createNewFile(noMedia);
		}
		return imageCache;
	}
	
	public static File getAudioDir() {
		File audio = getSubFolder("audio");
		if(audio != null) {
			File noMedia = new File(audio, ".nomedia");
			FileUtils.createNewFile(noMedia);
		}
		return audio;
	}
	
	public static File getArticleDir() {
		File article = getSubFolder("article");
		if(article != null) {
			File noMedia = new File(article, ".nomedia");
			FileUtils.createNewFile(noMedia);
		}
		return article;
	}
	
	public static File getDownloadDir() {
		File download = getSubFolder("download");
		if(download != null) {
			File noMedia = new File(download, ".nomedia");
			FileUtils.createNewFile(noMedia);
		}
		return download;
	}
	
	/**
	 * Resolves the same "download" folder with the same steps as getDownloadDir.
	 */
	public static File getDownloadFolder() {
	    File download = getSubFolder("download");
        if(download != null) {
            File noMedia = new File(download, ".nomedia");
            FileUtils.createNewFile(noMedia);
        }
        return download;
	}
	
	/**
	 * Downloaded dashboard icons; null when the folder cannot be made.
	 */
	public static File getIconDir() {
		return getSubFolder("icon");
	}
	
	public static File getRootDir() {
		// Passes "Xueba" as the sub-folder, so the result is Xueba/Xueba under external storage
		// rather than the base folder.
		return getSubFolder("Xueba");
	}
	
	public static File getMyStyleBgFile(Context context) {
		// The path is in app-private internal storage; the file is not created here, only its path
		// is returned.
		return new File(context.getFilesDir(), "mystyle_bg");
	}

	public static File getUuidFile() {
		// A hidden file directly in the external storage root, outside the Xueba folder; it is not
		// created here.
		File uuidFile = new File(Environment.getExternalStorageDirectory(), ".xueba_uuid");
		return uuidFile;
	}

}
