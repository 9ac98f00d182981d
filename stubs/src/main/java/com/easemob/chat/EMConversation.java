/*
 * Stand-in for com.easemob.chat.EMConversation of the Easemob chat SDK 2.x (not published under
 * this package). A one-to-one conversation of the account logged in: its newest messages in
 * memory, the rest in the device store (see ChatStore), where every change is written through.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EMConversation {

    private final String username;
    /** The account this conversation belongs to; null when nobody was logged in (kept nowhere). */
    private final String owner;
    private final List<EMMessage> messages;
    private int unreadMsgCount;

    EMConversation(String username, String owner, List<EMMessage> messages, int unreadMsgCount) {
        this.username = username;
        this.owner = owner;
        this.messages = Collections.synchronizedList(new ArrayList<EMMessage>(messages));
        this.unreadMsgCount = unreadMsgCount;
    }

    String getOwner() {
        return owner;
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }

    /** The message at this place, as a chat shows it: the SDK counts it read from then on. */
    public EMMessage getMessage(int position) {
        EMMessage message = messages.get(position);
        synchronized (messages) {
            if (!message.unread) {
                return message;
            }
            message.unread = false;
            if (unreadMsgCount > 0) {
                unreadMsgCount--;
            }
        }
        ChatStore.save(owner, username, message);
        return message;
    }

    public EMMessage getMessage(String msgId) {
        synchronized (messages) {
            for (EMMessage message : messages) {
                if (message.msgId != null && message.msgId.equals(msgId)) {
                    return message;
                }
            }
        }
        return null;
    }

    public void removeMessage(String msgId) {
        synchronized (messages) {
            Iterator<EMMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                EMMessage message = iterator.next();
                if (message.msgId != null && message.msgId.equals(msgId)) {
                    iterator.remove();
                    if (message.unread && unreadMsgCount > 0) {
                        unreadMsgCount--;
                    }
                }
            }
        }
        ChatStore.delete(msgId);
    }

    /**
     * Up to pageSize messages stored before the given one, oldest first; they are put in front of
     * the messages in memory too.
     */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        List<EMMessage> older = ChatStore.before(owner, username, startMsgId, pageSize);
        synchronized (messages) {
            List<EMMessage> fresh = new ArrayList<EMMessage>();
            for (EMMessage message : older) {
                if (getMessage(message.msgId) == null) {
                    fresh.add(message);
                }
            }
            messages.addAll(0, fresh);
            return fresh;
        }
    }

    /** Adds the message at the end and stores it; a message already held is only stored again. */
    public void addMessage(EMMessage message) {
        synchronized (messages) {
            if (getMessage(message.msgId) == null) {
                messages.add(message);
                if (message.unread) {
                    unreadMsgCount++;
                }
            }
        }
        ChatStore.save(owner, username, message);
    }

    /** A received message that is in the store already arrives here (no second write). */
    void received(EMMessage message) {
        synchronized (messages) {
            if (getMessage(message.msgId) == null) {
                messages.add(message);
                if (message.unread) {
                    unreadMsgCount++;
                }
            }
        }
    }

    /** The SDK's spelling: marks every message of the conversation read. */
    public void resetUnsetMsgCount() {
        synchronized (messages) {
            unreadMsgCount = 0;
            for (EMMessage message : messages) {
                message.unread = false;
            }
        }
        ChatStore.markRead(owner, username);
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    /** The number of messages held in memory. */
    public int getMsgCount() {
        return messages.size();
    }

    public EMMessage getLastMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    public String getUserName() {
        return username;
    }

    /** Only one-to-one chats exist here. */
    public boolean isGroup() {
        return false;
    }
}
