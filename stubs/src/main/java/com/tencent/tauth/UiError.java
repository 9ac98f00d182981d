/*
 * Stand-in for com.tencent.tauth.UiError of the Tencent (QQ) Open SDK (not published under a
 * coordinate that can be had). Only the member the app reads; the stand-in never fails.
 */
package com.tencent.tauth;

public class UiError {

    public String errorDetail;
}
