/*
 * Stand-in for com.umeng.update.UpdateResponse of the Umeng update SDK (not published any more):
 * the answer of an update check, only passed through by the app.
 */
package com.umeng.update;

public class UpdateResponse {
}
