/*
 * Static helpers around the EaseMob chat SDK: setup with the SDK's own notifications turned off,
 * login with the stored account credentials, and a delayed notice path for sent messages.
 * scheduleNotify starts a ten-second Timer per message id and keeps it in scheduledTimers. When
 * the timer fires, DelayedNotifyTask calls notifyNewMessage, which cancels any timer for that id
 * and re-reads the message from its conversation. Unless the message has been acked, it passes the
 * recipient and a text summary to PasswordLoginTask, at most once per recipient every ten seconds.
 * The vibrate and notify throttles live in static fields shared by all callers.
 */
package com.valbelix.xueba.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.db.SessionDao;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.task.PasswordLoginTask;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.util.NotificationHelper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;

public class EaseMobHelper {

	/**
	 * Pattern handed to NotificationHelper.vibrate2; lastVibrateTime holds the last vibration in
	 * epoch milliseconds, with 0 meaning none yet.
	 */
	public static final long[] VIBRATE_PATTERN = {320, 160, 320, 160};
	public static long lastVibrateTime = 0;
	/**
	 * Last notify time per recipient id, in milliseconds; notifyNewMessage synchronizes on this
	 * map before reading or writing it.
	 */
	private static HashMap lastNotifyTimes = new HashMap(4);
    /**
     * Pending Timer per message id; a Hashtable, whose methods are synchronized, because timer
     * threads and callers both reach it.
     */
    private static Map scheduledTimers = new Hashtable();

	public static void vibrate(Context context) {
		long now = System.currentTimeMillis();
		// Calls within three seconds of the last vibration are dropped. For example, with the last
		// vibration at 10000 ms, a call at 12500 is skipped, while one at 13001 vibrates and
		// stores 13001.
		if (now - lastVibrateTime > 3000) {
			lastVibrateTime = now;
			NotificationHelper.vibrate2(context, VIBRATE_PATTERN);
		}
	}

	/**
	 * Initializes the SDK, then turns off its sound, vibration and background notifications and
	 * automatic acceptance of invitations, and registers ConnectionStateListener.
	 */
	public static void initEaseMob(Context context) {
		EMChat.getInstance().init(context);
		EMChat.getInstance().setDebugMode(false);
		EMChatOptions chatOptions = EMChatManager.getInstance().getChatOptions();
		chatOptions.setAcceptInvitationAlways(false);
		chatOptions.setNotifyBySoundAndVibrate(false);
		chatOptions.setNoticeBySound(false);
		chatOptions.setNoticedByVibrate(false);
		chatOptions.setUseSpeaker(false);
		chatOptions.setShowNotificationInBackgroud(false);
		EMChatManager.getInstance().addConnectionListener(
				new ConnectionStateListener());
	}

	public static void loginEaseMob(Context context, EMCallBack callback) {
		// Nothing happens, and callback is never invoked, when the app session is invalid or the
		// user lacks a chat id or password.
		if (!(AccountManager.getInstance(context).isSessionValid()))
			return;

		if (!(EMChatManager.getInstance().isConnected())) {
			try {
				User user = AccountManager.getInstance(context).getUser();
				if (user == null || TextUtils.isEmpty(user.hxId)
						|| TextUtils.isEmpty(user.hxPassword))
					return;

				Logger.debug("not connected login");
				// On completion, LoginCallback reloads conversations and forwards the result to
				// callback.
				EMChatManager.getInstance().login(user.hxId, user.hxPassword,
						new LoginCallback(context, callback));
			} catch (Throwable t) {
			}

		} else {
			Logger.debug("already connected");
            // An existing connection counts as success, so the caller still gets onSuccess without
            // a second login.
            if (callback != null)
                callback.onSuccess();
		}
	}

	/**
	 * Prunes stored conversations through SessionDao, then starts the chat-user update in
	 * UpdateDataService; both steps are skipped when the session is invalid.
	 */
	public static void loginAndSync(Context context) {
		if (!AccountManager.getInstance(context).isSessionValid())
			return;

		SessionDao sessionDao = SessionDao.getInstance(context);
		sessionDao.pruneConversations(context);

		UpdateDataService.startEasemobUserUpdate(context);
	}

    /**
     * Reached from DelayedNotifyTask on the Timer thread. Only outgoing messages pass the
     * direction check; null and received messages return at once.
     */
    static void notifyNewMessage(Context context, EMMessage inputMessage) {
        if (inputMessage == null) {
            return;

        } else if (inputMessage.direct == EMMessage.Direct.RECEIVE) {
            return;
        }

        String messageId = inputMessage.getMsgId();

        // Removes the timer entry for this id, so a later scheduleNotify for the same message
        // starts fresh.
        EaseMobHelper.cancelScheduled(messageId);

        String from = inputMessage.getFrom();
        EMConversation conversation = EMChatManager.getInstance().getConversation(from);
        // Looks up the conversation's own copy by id, so its current ack state is what gets
        // checked; falls back to the passed message when it is not found.
        EMMessage message = conversation != null ? conversation.getMessage(messageId) : null;
        if (message == null) {
            message = inputMessage;
        }

        if (message.isAcked()) {
            return;
        }

        String messageBody;
        // Only text and image messages produce a notice, and images are summarized with a fixed
        // label; every other type returns here.
        if (message.getType() == EMMessage.Type.TXT) {
            TextMessageBody body = (TextMessageBody) message.getBody();
            messageBody = body.getMessage();

        } else if (message.getType() == EMMessage.Type.IMAGE) {
            messageBody = "图片";

        } else {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // The throttle key is the recipient id. For a recipient last notified at 0 ms, a message
        // at 8000 ms is dropped, while one at 10001 ms notifies and stores 10001.
        String msgKey = message.getTo();
        synchronized (lastNotifyTimes) {
        Long lastTime = (Long) lastNotifyTimes.get(msgKey);
        if (lastTime == null || (currentTime - lastTime > (10 * 1000))) {

            lastNotifyTimes.put(msgKey, currentTime);
            // Passes the recipient id and the message summary to PasswordLoginTask and starts it.
            PasswordLoginTask loginTask = new PasswordLoginTask(context, msgKey, messageBody);
            loginTask.executeTask(new Void[0]);
        }
        }
    }

    /**
     * Replaces any timer already pending for this message id; each call creates its own Timer, and
     * therefore its own thread.
     */
    public static void scheduleNotify(Context context, EMMessage message) {
        cancelScheduled(message.getMsgId());

        Timer timer = new Timer();
        DelayedNotifyTask task = new DelayedNotifyTask(context, message);
        // Fires once after 10000 ms; the trailing l makes the delay a long literal.
        timer.schedule(task, 10 * 1000l);
        scheduledTimers.put(message.getMsgId(), timer);
    }

    /**
     * Empty or null ids are ignored; a cancelled timer is also removed from the map.
     */
    public static void cancelScheduled(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }

        Timer timer = (Timer) scheduledTimers.get(messageId);
        if (timer != null) {
            timer.cancel();
            scheduledTimers.remove(messageId);
        }
    }
}
