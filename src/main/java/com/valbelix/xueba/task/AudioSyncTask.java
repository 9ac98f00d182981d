/*
 * Refreshes the audio list from StudyApi, keeps the raw response body in preferences under
 * "cache_audio", then makes the audio folder match that cached list. syncAudio stores the body
 * only when its "code" is 0, and cacheAudioFiles always reads the stored copy back through
 * loadCachedAudioList, so a failed fetch still reconciles against the previous list. Files are
 * downloaded when missing or when their md5 differs, and folder entries not named in the list are
 * deleted.
 */
package com.valbelix.xueba.task;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.lib.net.FileDownloader;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.entity.FileInfo;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步音频文件：拉取音频列表并缓存，下载缺失或摘要不一致的文件，删除多余文件
 */
public class AudioSyncTask extends BaseApiTask {
	private Logger logger = ToastHelper.getLogger(getClass());

    public AudioSyncTask(Context context) {
        super(context);
        setShowToast(false);
    }

    @Override
    protected Object doInBackground() {
        return syncAudio();
    }

    /**
     * Returns code 0 whenever no exception escapes, even if the response was null or its code was
     * not 0; any exception from fetching, parsing or cacheAudioFiles gives code 1. The update time
     * is written together with the body, so it marks the last accepted list.
     */
    protected ApiResult syncAudio() {
        try {
            StudyApi api = new StudyApi(context);
            HttpResponse response = api.getAudios();
            if (response != null) {
                JSONObject json = response.getJson();
                if (json.has("code") && json.getInt("code") == 0) {
                    PreferenceHelper.getInstance(context).putString("cache_audio",
                            response.getBody());
                    PreferenceHelper.getInstance(context).putLong("audio_update_time",
                            ToastHelper.getCurrentTime());
                }
            }
            cacheAudioFiles();
            return ApiResult.of(0);
        } catch (Exception e) {
            return ApiResult.of(1);
        }
    }

    /**
     * 根据缓存的文件信息列表，缓存文件，删除多余文件
     */
    private void cacheAudioFiles() {
        // Returns early when there is no external storage, no cached entry or no audio folder, and
        // in those cases nothing is downloaded or deleted.
        if (!FileUtils.isExternalStorageAvailable()) {
            // no external storage
            return;
        }
        List<FileInfo> audios = loadCachedAudioList();
        if (audios.size() <= 0) {
            // 无缓存语音
            return;
        }
        File downFolder = FileConfig.getAudioDir();
        if (downFolder ==  null) {
            return;
        }
        // 下载所有不存在或者不一致的文件
        for (FileInfo audio : audios) {
            File file = new File(downFolder, audio.name);
            // Skips entries whose name resolves outside the folder, for example one containing
            // "../", so no digest check or download touches that path.
            if (!isInsideFolder(downFolder, file)) {
                continue;
            }
            if (FileUtils.isFileExists(file)) {
                // 文件已经存在，进行比较
            	String localMd5 = FileUtils.getFileDigest(file.getAbsolutePath(),
                        "md5");
            	logger.print(localMd5);
            	logger.print(audio.md5);
                // A null local digest counts the same as a match, so the existing file is kept and
                // not downloaded again.
                if (localMd5 == null || localMd5.equals(audio.md5)) {
                    // 一样的摘要，无需重新获取
                    continue;
                }
            }
            try {
                FileDownloader downloader = new FileDownloader(context);
                downloader.download(audio.url, null, null, downFolder.getAbsolutePath(),
                        audio.name);
            } catch (Exception e) {
                // A failed download removes the target file so no partial file is left for the
                // next comparison; the remaining entries still proceed.
                FileUtils.deleteFile(file);
            }
        }
        // 删除不在列表中的文件
        File[] files = downFolder.listFiles();
        // Directories are deleted first, and a file survives only if some list entry has exactly
        // its name.
        for (File fileItem : files) {
            if (fileItem.isDirectory()) {
                // 如果文件为文件夹，则删除此目录
                fileItem.delete();
            }
            boolean needDelete = true;
            for (FileInfo audio : audios) {
                if (audio.name.equals(fileItem.getName())) {
                    needDelete = false;
                }
            }
            if (needDelete) {
                // 此文件不在列表中，需要删除
                fileItem.delete();
            }
        }
    }

    /**
     * Compares canonical paths with a separator appended to the folder, so "/x/audio2/a" does not
     * pass for folder "/x/audio"; an IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 从配置文件中加载缓存的语音信息
     */
    private List<FileInfo> loadCachedAudioList() {
        // Returns the objects of the cached "data" array that have a non-null url. A missing body,
        // a missing array or text that is not valid JSON gives an empty list, never null.
        String audioJson = PreferenceHelper.getInstance(context).getString(
                "cache_audio", null);
        List<FileInfo> result = new ArrayList<FileInfo>();
        if (!TextUtils.isEmpty(audioJson)) {
            try {
                JSONObject responseJson = new JSONObject(audioJson);
                JSONArray dataJson = responseJson
                        .optJSONArray("data");
                if (dataJson == null) {
                    return result;
                }
                int length = dataJson.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = dataJson.optJSONObject(i);
                    if (item != null) {
                        FileInfo audioInfo = new FileInfo(item);
                        if (audioInfo.url != null) {
                            result.add(audioInfo);
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }
}
