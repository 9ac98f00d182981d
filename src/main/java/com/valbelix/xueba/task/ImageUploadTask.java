/*
 * Compresses images into a temporary JPEG, asks StudyApi for an upload policy, uploads the file
 * and reports each outcome. uploadImage runs compressImage, reads the JPEG's dimensions, calls
 * getToken and then uploadToQiniu, and wraps the returned key, the size and the policy in an
 * UploadResult. Each finished upload attempt publishes a status code and the file size in KB,
 * which onProgressUpdate turns into an Integer array for onUploadProgress to log and send to
 * Analytics. uploadImages repeats this per Uri and collects the results as a JSON array string.
 */
package com.valbelix.xueba.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.valbelix.lib.net.ApiException;
import com.valbelix.lib.net.FileDownloader;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.entity.circle.UploadPolicy;
import com.valbelix.xueba.request.loader.ApiTask;
import com.valbelix.xueba.util.BitmapUtils;
import com.valbelix.xueba.util.PicUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ImageUploadTask extends ApiTask implements FileDownloader.ProgressListener {
    /**
     * Holds one uploaded image: pixel size of the compressed file, the key returned by the upload
     * and the policy used, whose host and thumbSuffix build the URLs.
     */
    public static class UploadResult {
        public int width, height;
        public String key;
        public UploadPolicy token;

        /**
         * Only width, height and key go into the JSON; the policy is left out.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("width", width);
                json.put("height", height);
                json.put("key", key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        public String getUrl() {
            // Joins host and key with no separator added, so any slash between them must already
            // be part of host or key.
            return token.host + key;
        }

        public String getUrlWithSuffix() {
            return getUrl() + token.thumbSuffix;
        }
    }

    /**
     * When true, uploadImage passes this task as the upload's progress listener, so progress
     * reaches onProgress.
     */
    private boolean useListener = false;
    /**
     * Category sent with the token request; subclasses can change it.
     */
    protected String category = "forum";

    public ImageUploadTask(Context context) {
        super(context);
    }

    public void setUseListener(boolean useListener) {
        this.useListener = useListener;
    }

    /**
     * 处理多张图片的上传，结果为JSON数组
     */
    public String uploadImages(Uri[] uris) {
        // Returns null when uris is null or when any single upload fails, discarding results
        // already collected. Otherwise the array holds one object per Uri in input order; an empty
        // array gives "[]".
        String result = null;
        if (uris != null) {
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < uris.length; i++) {
                    try {
                        UploadResult uploadResult = uploadImage(uris[i]);
                        if (uploadResult == null) {
                            // A null result is turned into an exception so the outer catch
                            // abandons the whole batch.
                            throw new ApiException("上传失败");
                        }
                        array.put(uploadResult.toJson());
                    } catch (Exception e) {
                        throw e;
                    }
                }
                result = array.toString();
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 处理单张图片的上传
     */
    public UploadResult uploadImage(Uri uri) {
        // Returns null when compression, the token request or the upload fails, or on any
        // exception.
        UploadResult result = null;
        try {
            File tmpDir = null;
            if (FileUtils.isExternalStorageAvailable()) {
                tmpDir = FileConfig.getImageCacheDir();
            }
            if (tmpDir == null) {
                tmpDir = context.getCacheDir();
            }
            // The same file name is reused on every call, so each compression overwrites the
            // previous temporary image.
            String tmpFile = new File(tmpDir, "upload_tmp_file.jpg").getAbsolutePath();
            long time = System.currentTimeMillis();
            boolean fileStatus = compressImage(context, uri, tmpFile);
            if (fileStatus) {
                long time2 = System.currentTimeMillis();
                Logger.debug("UpyunTask", "compress time:" + (time2 - time));
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the bounds, filling outWidth and outHeight without loading pixels;
                // these become the result's width and height.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tmpFile, options);
                UploadPolicy token = getToken();
                if (token != null) {
                    time = time2;
                    time2 = System.currentTimeMillis();
                    Logger.debug("UpyunTask", "get token time:" + (time2 - time));
                    String imageKey = uploadToQiniu(token, tmpFile, useListener ? this : null);
                    Logger.debug("UpyunTask", "upload time:" + (System.currentTimeMillis() - time2));
                    // Rounds down to whole KB, for example 153,600 bytes gives 150.
                    int kb = (int) (FileUtils.getFileSize(tmpFile) / 1024);
                    if (imageKey == null) {
                        // Status 1 marks a failed upload; no status at all is published when
                        // compression or the token request fails.
                        publishProgress(1, kb);
                    } else {
                        publishProgress(2, kb);
                        result = new UploadResult();
                        result.width = options.outWidth;
                        result.height = options.outHeight;
                        result.key = imageKey;
                        result.token = token;
                    }
                }
            }
        } catch (Exception e) {

        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        // publishProgress hands over an Object array of Integer values, status first and KB
        // second; it is copied into an Integer array.
        onUploadProgress(Arrays.copyOf(progress, progress.length, Integer[].class));
    }

    /**
     * @param progress 上传状态（1失败，2成功） | 文件大小(KB)
     */
    protected void onUploadProgress(Integer... progress) {
        // Status values other than 1 and 2 are ignored; progress[1], the KB size, is passed as the
        // analytics event's value.
        super.onProgressUpdate(progress);
        Map<String, String> map = null;
        switch (progress[0]) {
            case 1:
                map = new HashMap<String, String>();
                Logger.debug("UpyunTask", "上传失败");
                map.put("状态", "失败");
                Analytics.onEvent(context, "upload_upyun", map, progress[1]);
                break;
            case 2:
                map = new HashMap<String, String>();
                Logger.debug("UpyunTask", "上传成功");
                map.put("状态", "成功");
                Analytics.onEvent(context, "upload_upyun", map, progress[1]);
                break;
        }
    }

    /**
     * Receives upload progress only when useListener is true; it does nothing here, and subclasses
     * can override it.
     */
    @Override
    public void onProgress(int progress) {

    }

    /**
     * Requests a policy for category. A null from parseResponse is the success case, and then the
     * "data" object is parsed; any other outcome or exception returns null.
     */
    protected UploadPolicy getToken() {
        try {
            StudyApi api = new StudyApi(context);
            HttpResponse response = api.getUploadToken(category);
            if (response != null) {
                JSONObject json = response.getJson();
                if (parseResponse(json) == null) {
                    return new UploadPolicy(json.getJSONObject("data"));
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Succeeds only when the response JSON has code 200, returning its "url" value as the image
     * key; anything else, including an exception, gives null.
     */
    protected String uploadToQiniu(UploadPolicy policy, String filePath, FileDownloader.ProgressListener listener) {
        StudyApi api = new StudyApi(context);
        try {
            HttpResponse response = api.uploadFile(policy.url, policy.policy,
                    policy.signature, filePath, listener);
            if (response != null) {
                JSONObject json = response.getJson();
                if (json.getInt("code") == 200) {
                    return json.optString("url");
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /*
     * 压缩图片并保存为JPEG文件
     */
    public boolean compressImage(Context context, Uri uri, String tmpFile) {
        Bitmap bm = null;
        FileOutputStream fos = null;
        try {
            // A null bitmap ends compression with false before the temporary file is prepared.
            bm = PicUtils.decodeSampledBitmap(context, uri, 400, 720, true);
            if (bm == null) {
                return false;
            }
            if (!FileUtils.prepareFile(tmpFile)) {
                return false;
            }
            fos = new FileOutputStream(tmpFile);
            // Pixel count divided by 8000, clamped to 10..400 KB; for example 720×400 gives
            // 288,000 / 8000 = 36, and 2000×2000 gives 500, clamped to 400.
            int targetSizeKb = bm.getHeight() * bm.getWidth() / 8000;
            if (targetSizeKb > 400) {
                targetSizeKb = 400;
            } else if (targetSizeKb < 10) {
                targetSizeKb = 10;
            }
            // The quality returned for the target size, with 80 and 40 passed as bounds, is used
            // for the single JPEG write below.
            int curQuality = BitmapUtils.compressQualityToSize(bm, 80, 40, targetSizeKb);
            bm.compress(Bitmap.CompressFormat.JPEG, curQuality, fos);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed and the bitmap recycled on every path, success or failure.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e2) {
            }
            try {
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
            } catch (Exception e2) {
            }
        }
        return true;
    }
}
