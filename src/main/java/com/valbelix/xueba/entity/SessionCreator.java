package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class SessionCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return parseSession(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newSessionArray(size);
    }

    /**
     * Fields are read positionally and must match the order the parcel was written in: user
     * parcelable, then easemobId, uid and draftText.
     */
    public Session parseSession(Parcel source) {
        Session session = new Session();
        session.user = source.readParcelable(Session.class.getClassLoader());
        session.easemobId = source.readString();
        session.uid = source.readString();
        session.draftText = source.readString();
        return session;
    }

    public Session[] newSessionArray(int size) {
        return new Session[size];
    }
}
