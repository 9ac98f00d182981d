/*
 * Stand-in for com.easemob.chat.MessageBody of the Easemob chat SDK 2.x (not published under this
 * package): the base type of a message's content.
 */
package com.easemob.chat;

public abstract class MessageBody {
}
