/*
 * Stand-in for com.easemob.EMConnectionListener of the Easemob chat SDK 2.x (not published under
 * this package). Only the members the app calls.
 */
package com.easemob;

/** Told when the chat connection comes up or goes down. */
public interface EMConnectionListener {

    void onConnected();

    void onDisconnected(int errorCode);
}
