package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class ShareActionCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return parseShareAction(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newShareActionArray(size);
    }

    /**
     * Read order must match write order: type as an int, then title, content, url and imageUrl as
     * strings.
     */
    public ShareAction parseShareAction(Parcel source) {
        ShareAction shareAction = new ShareAction();
        shareAction.type = source.readInt();
        shareAction.title = source.readString();
        shareAction.content = source.readString();
        shareAction.url = source.readString();
        shareAction.imageUrl = source.readString();
        return shareAction;
    }

    public ShareAction[] newShareActionArray(int size) {
        return new ShareAction[size];
    }
}
