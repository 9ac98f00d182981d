/*
 * Represents one chat session loaded from a database row and linked to its chat conversation. It
 * is written back as ContentValues or a Parcel.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import org.json.JSONObject;

public class Session implements Parcelable {

    public User user = null;
    public String easemobId;
    public String uid;
    public String draftText;
    public int state;
    public long lastMessageTime = 0;
    public transient EMConversation conversation;

    public Session() {
    }

    /**
     * Reads columns 1, 2, 3 and 5 by position; bad or empty user JSON leaves user null. The
     * conversation is looked up by easemobId, and lastMessageTime stays 0 when it has no last
     * message.
     */
    public Session(Cursor cursor) {
        super();
        try {
            String userStr = cursor.getString(1);
            if (!TextUtils.isEmpty(userStr)) {
                user = new User(new JSONObject(userStr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        easemobId = cursor.getString(2);
        uid = String.valueOf(cursor.getLong(3));
        draftText = cursor.getString(5);
        conversation = EMChatManager.getInstance().getConversation(easemobId);
        state = 1;
        EMMessage message = conversation.getLastMessage();

        if (message != null) {
            lastMessageTime = message.getMsgTime();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only user, easemobId, uid and draft text go into the Parcel; state, lastMessageTime and
        // the conversation are not carried.
        dest.writeParcelable(user, 0);
        dest.writeString(easemobId);
        dest.writeString(uid);
        dest.writeString(draftText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new SessionCreator();

    /**
     * uid must be numeric because Long.valueOf parses it. When there is no user, to_uid is 0 and
     * has_user is 0; otherwise to_uid holds the user's parsed uid.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("user", user == null ? null : user.toJsonString());
        cv.put("easemob_id", easemobId);
        cv.put("uid", Long.valueOf(uid));
        cv.put("has_user", user == null ? 0 : 1);
        cv.put("to_uid", Long.valueOf(user == null ? 0L : Long.valueOf(user.uid).longValue()));
        cv.put("draft_txt", draftText);
        return cv;
    }

}
