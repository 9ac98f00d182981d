/*
 * Stand-in for com.tencent.tauth.IUiListener of the Tencent (QQ) Open SDK (not published under a
 * coordinate that can be had).
 */
package com.tencent.tauth;

public interface IUiListener {

    /** The response, a JSONObject. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
