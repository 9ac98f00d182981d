/*
 * Stand-in for com.easemob.EMCallBack of the Easemob chat SDK 2.x (not published under this
 * package; the chat server can't be had). Only the members the app calls.
 */
package com.easemob;

/** Result of an asynchronous chat call (login, send). */
public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
