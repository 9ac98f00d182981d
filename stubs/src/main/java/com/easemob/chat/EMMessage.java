/*
 * Stand-in for com.easemob.chat.EMMessage of the Easemob chat SDK 2.x (not published under this
 * package). The enums keep the SDK's constant order (the app stores Status ordinals), and the
 * attributes stay in a private field named "attributes", which the app may set to null by
 * reflection.
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.Hashtable;
import java.util.UUID;

public class EMMessage {

    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    public Direct direct;
    public Status status = Status.CREATE;
    public int progress;
    public boolean isAcked;

    Type type;
    String msgId;
    long msgTime;
    String from;
    String to;
    MessageBody body;
    /** A received message not yet read in its conversation. */
    boolean unread;

    private Hashtable<String, Object> attributes = new Hashtable<String, Object>();

    EMMessage(Type type) {
        this.type = type;
    }

    /** A new outgoing message from the account logged in, stamped now. */
    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type);
        message.direct = Direct.SEND;
        message.status = Status.CREATE;
        message.msgId = newMsgId();
        message.msgTime = System.currentTimeMillis();
        message.from = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    static String newMsgId() {
        return UUID.randomUUID().toString();
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    /** Sets the recipient's chat id. */
    public void setReceipt(String username) {
        this.to = username;
    }

    public void setAttribute(String key, String value) {
        putAttribute(key, value);
    }

    public void setAttribute(String key, int value) {
        putAttribute(key, Integer.valueOf(value));
    }

    void putAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new Hashtable<String, Object>();
        }
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /** The attributes, or null when the field was cleared. */
    Hashtable<String, Object> attributes() {
        return attributes;
    }

    public int getIntAttribute(String key, int defaultValue) {
        Object value = attributes == null ? null : attributes.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = attributes == null ? null : attributes.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public String getStringAttribute(String key) throws EaseMobException {
        Object value = attributes == null ? null : attributes.get(key);
        if (!(value instanceof String)) {
            throw new EaseMobException("attribute " + key + " not found");
        }
        return (String) value;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Type getType() {
        return type;
    }

    public MessageBody getBody() {
        return body;
    }

    public boolean isAcked() {
        return isAcked;
    }

    /** The copy the recipient gets: a message id of its own, received and not yet read. */
    EMMessage receivedCopy() {
        EMMessage copy = new EMMessage(type);
        copy.direct = Direct.RECEIVE;
        copy.status = Status.SUCCESS;
        copy.msgId = newMsgId();
        copy.msgTime = msgTime;
        copy.from = from;
        copy.to = to;
        copy.body = body;
        copy.unread = true;
        if (attributes != null) {
            copy.attributes = new Hashtable<String, Object>(attributes);
        }
        return copy;
    }
}
