/*
 * Stand-in for com.easemob.exceptions.EaseMobException of the Easemob chat SDK 2.x (not published
 * under this package). A checked exception, as in the SDK.
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    public EaseMobException(String message) {
        super(message);
    }
}
