/*
 * Stand-in for com.umeng.update.UmengUpdateListener of the Umeng update SDK (not published any
 * more). Status 0 means an update exists, 1 no update, 3 time-out.
 */
package com.umeng.update;

public interface UmengUpdateListener {

    void onUpdateReturned(int status, UpdateResponse response);
}
