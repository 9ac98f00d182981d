/*
 * Stand-in for com.easemob.chat.EMChatOptions of the Easemob chat SDK 2.x (not published under
 * this package). Holds the settings the app makes; the stand-in itself never plays sounds,
 * vibrates or shows notifications, so none of them changes what it does.
 */
package com.easemob.chat;

public class EMChatOptions {

    private boolean acceptInvitationAlways = true;
    private boolean notifyBySoundAndVibrate = true;
    private boolean noticeBySound = true;
    private boolean noticedByVibrate = true;
    private boolean useSpeaker = true;
    private boolean showNotificationInBackground = true;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setNotifyBySoundAndVibrate(boolean value) {
        notifyBySoundAndVibrate = value;
    }

    public void setNoticeBySound(boolean value) {
        noticeBySound = value;
    }

    public void setNoticedByVibrate(boolean value) {
        noticedByVibrate = value;
    }

    public void setUseSpeaker(boolean value) {
        useSpeaker = value;
    }

    /** The SDK's spelling. */
    public void setShowNotificationInBackgroud(boolean value) {
        showNotificationInBackground = value;
    }
}
