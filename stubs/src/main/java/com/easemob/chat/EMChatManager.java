/*
 * Stand-in for com.easemob.chat.EMChatManager of the Easemob chat SDK 2.x (not published under
 * this package; the chat server can't be had). A small working replacement held on the device:
 * - login(chat id, password): the first login of a chat id records its password, later logins
 *   must match; logout forgets the account's conversations in memory.
 * - Each account's conversations and messages are kept in the device store (ChatStore), so
 *   loadAllConversations finds them again after a restart.
 * - sendMessage stores the message, marks it sent and calls back, and hands the recipient a copy
 *   of their own. When the recipient is the account logged in on this device, the copy reaches
 *   the app as the SDK delivers it: the ordered broadcast getNewMessageBroadcastAction() with
 *   extras "from" and "msgid". A copy for an account not logged in waits, and reaches the app
 *   with getOfflineMessageBroadcastAction() when that account logs in here: one message at a
 *   time, each once the previous one's ordered broadcast has finished.
 * - ackMessageRead marks the sender's copy acked; when the sender is the account logged in here,
 *   the ordered broadcast "easemob.ackmsg.<app key>" (extras "from", "msgid") tells the app.
 * Results and callbacks arrive on the main thread, after the calling code has returned, as the
 * SDK's arrive from its own thread.
 */
package com.easemob.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    private static final int ERROR_NOT_INITIALISED = -1;
    private static final int ERROR_BAD_CREDENTIALS = -2;
    private static final int ERROR_NOT_LOGGED_IN = -3;
    private static final int ERROR_NO_RECIPIENT = -4;

    /** Messages of a conversation held in memory when it is loaded. */
    private static final int LOAD_COUNT = 20;

    private static final EMChatManager instance = new EMChatManager();

    private final EMChatOptions chatOptions = new EMChatOptions();
    private final List<EMConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<EMConnectionListener>();
    private final Hashtable<String, EMConversation> conversations =
            new Hashtable<String, EMConversation>();
    private Handler mainHandler;

    private volatile String currentUser;
    private volatile boolean connected;
    /** A waiting message's ordered broadcast has not finished yet (main thread only). */
    private boolean delivering;

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** The chat id logged in, or null. */
    String getCurrentUser() {
        return currentUser;
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!ChatStore.isOpen()) {
                    fail(callback, ERROR_NOT_INITIALISED, "EMChat.init was not called");
                    return;
                }
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)
                        || !ChatStore.checkAccount(username, password)) {
                    fail(callback, ERROR_BAD_CREDENTIALS, "invalid user name or password");
                    return;
                }
                if (!username.equals(currentUser)) {
                    conversations.clear();
                }
                currentUser = username;
                connected = true;
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
                if (callback != null) {
                    callback.onSuccess();
                }
                deliverWaiting();
            }
        });
    }

    /** A new start of the SDK in this process: nobody logged in, no listeners. */
    void reset() {
        logout();
        connectionListeners.clear();
        delivering = false;
    }

    public void logout() {
        connected = false;
        currentUser = null;
        conversations.clear();
    }

    /** Loads every conversation the account logged in has in the store. */
    public void loadAllConversations() {
        String owner = currentUser;
        if (owner == null) {
            return;
        }
        for (String participant : ChatStore.participants(owner)) {
            getConversation(participant);
        }
    }

    /** The conversation with this chat id, loaded from the store or new. */
    public EMConversation getConversation(String username) {
        synchronized (conversations) {
            EMConversation conversation = conversations.get(username);
            if (conversation == null) {
                String owner = currentUser;
                conversation = new EMConversation(username, owner,
                        ChatStore.latest(owner, username, LOAD_COUNT),
                        ChatStore.unreadCount(owner, username));
                conversations.put(username, conversation);
            }
            return conversation;
        }
    }

    public EMMessage getMessage(String msgId) {
        if (msgId == null) {
            return null;
        }
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                EMMessage message = conversation.getMessage(msgId);
                if (message != null) {
                    return message;
                }
            }
        }
        String owner = currentUser;
        if (owner == null || !owner.equals(ChatStore.column(msgId, "owner"))) {
            return null;
        }
        EMMessage message =
                getConversation(ChatStore.column(msgId, "participant")).getMessage(msgId);
        return message != null ? message : ChatStore.load(msgId);
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    public void resetAllUnreadMsgCount() {
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                conversation.resetUnsetMsgCount();
            }
        }
        ChatStore.markRead(currentUser, null);
    }

    public boolean deleteConversation(String username) {
        EMConversation conversation = conversations.remove(username);
        ChatStore.deleteConversation(conversation != null ? conversation.getOwner() : currentUser,
                username);
        return true;
    }

    public boolean deleteConversation(String username, boolean isGroup) {
        return deleteConversation(username);
    }

    public Hashtable<String, EMConversation> getAllConversations() {
        return conversations;
    }

    /** Tells the sender that the received message msgId from username has been read. */
    public void ackMessageRead(String username, String msgId) throws EaseMobException {
        String owner = currentUser;
        if (owner == null || !connected) {
            throw new EaseMobException("not logged in");
        }
        EMMessage message = getMessage(msgId);
        if (message == null || message.direct != EMMessage.Direct.RECEIVE) {
            throw new EaseMobException("no received message " + msgId);
        }
        message.isAcked = true;
        ChatStore.markAcked(msgId);
        String sentId = ChatStore.column(msgId, "ackid");
        if (sentId == null) {
            return;
        }
        ChatStore.markAcked(sentId);
        if (owner.equals(ChatStore.column(sentId, "owner"))) {
            EMMessage sent = getMessage(sentId);
            if (sent != null) {
                sent.isAcked = true;
            }
            broadcast("easemob.ackmsg.", owner, sentId, null);
        }
    }

    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        final String owner = currentUser;
        if (owner == null || !connected || TextUtils.isEmpty(message.to)) {
            message.status = EMMessage.Status.FAIL;
            ChatStore.update(message);
            final boolean noRecipient = owner != null && connected;
            post(new Runnable() {
                @Override
                public void run() {
                    if (noRecipient) {
                        fail(callback, ERROR_NO_RECIPIENT, "no recipient");
                    } else {
                        fail(callback, ERROR_NOT_LOGGED_IN, "not logged in");
                    }
                }
            });
            return;
        }
        message.from = owner;
        message.direct = EMMessage.Direct.SEND;
        message.status = EMMessage.Status.INPROGRESS;
        getConversation(message.to).addMessage(message);
        post(new Runnable() {
            @Override
            public void run() {
                message.status = EMMessage.Status.SUCCESS;
                ChatStore.save(owner, message.to, message);
                deliver(message);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public String getNewMessageBroadcastAction() {
        return "easemob.newmsg." + EMChat.getInstance().getAppKeyForActions();
    }

    public String getOfflineMessageBroadcastAction() {
        return "easemob.offlinemsg." + EMChat.getInstance().getAppKeyForActions();
    }

    /** Stores the recipient's copy, and hands it to the app when the recipient is logged in. */
    private void deliver(EMMessage sent) {
        EMMessage copy = sent.receivedCopy();
        boolean here = copy.to.equals(currentUser) && connected;
        ChatStore.save(copy.to, copy.from, copy, sent.msgId, here);
        if (here) {
            getConversation(copy.from).received(copy);
            broadcast("easemob.newmsg.", copy.from, copy.msgId, null);
        }
    }

    /**
     * Hands the app the oldest message that reached the account logged in while it was not logged
     * in here; once its ordered broadcast has finished, the next one follows.
     */
    private void deliverWaiting() {
        String owner = currentUser;
        if (owner == null || !connected || delivering) {
            return;
        }
        List<String[]> waiting = ChatStore.undelivered(owner);
        if (waiting.isEmpty()) {
            return;
        }
        String msgId = waiting.get(0)[0];
        String participant = waiting.get(0)[1];
        ChatStore.markDelivered(msgId);
        EMConversation conversation = getConversation(participant);
        if (conversation.getMessage(msgId) == null) {
            EMMessage message = ChatStore.load(msgId);
            if (message != null) {
                conversation.received(message);
            }
        }
        delivering = broadcast("easemob.offlinemsg.", participant, msgId,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void dispatchMessage(Message msg) {
                        super.dispatchMessage(msg);
                        delivering = false;
                        deliverWaiting();
                    }
                });
    }

    /**
     * Sends the ordered broadcast. Given a scheduler, the broadcast's final result goes to a final
     * receiver there once every receiver is done, aborted or not. That receiver reads nothing:
     * the scheduler's turn marks the end (Robolectric 4.18.1, the host here, calls no final
     * receiver after an abort, yet delivers its final result on the scheduler all the same).
     */
    private boolean broadcast(String actionPrefix, String from, String msgId, Handler scheduler) {
        Context context = EMChat.getInstance().getContext();
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(actionPrefix + EMChat.getInstance().getAppKeyForActions());
        intent.setPackage(context.getPackageName());
        intent.putExtra("from", from);
        intent.putExtra("msgid", msgId);
        BroadcastReceiver finalReceiver = scheduler == null ? null : new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        context.sendOrderedBroadcast(intent, null, finalReceiver, scheduler, Activity.RESULT_OK,
                null, null);
        return true;
    }

    private static void fail(EMCallBack callback, int code, String message) {
        if (callback != null) {
            callback.onError(code, message);
        }
    }

    private synchronized void post(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
