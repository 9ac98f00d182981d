/*
 * Stand-in for com.umeng.update.UmengDownloadListener of the Umeng update SDK (not published any
 * more), with the SDK's method names. Result 1 of OnDownloadEnd means success.
 */
package com.umeng.update;

public interface UmengDownloadListener {

    void OnDownloadStart();

    void OnDownloadUpdate(int progress);

    void OnDownloadEnd(int result, String file);
}
