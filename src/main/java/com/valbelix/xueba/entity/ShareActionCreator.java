/*
 * Rebuilds a ShareAction from a parcel field by field, and creates ShareAction arrays for the
 * Parcelable.Creator contract.
 */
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
     * Read order must match write order: platform as an int, then title, text, link and imageUrl as
     * strings.
     */
    public ShareAction parseShareAction(Parcel source) {
        ShareAction shareAction = new ShareAction();
        // A mismatch with the writing side shifts every later read, mixing up title, text, link
        // and image url.
        shareAction.platform = source.readInt();
        shareAction.title = source.readString();
        shareAction.text = source.readString();
        shareAction.link = source.readString();
        shareAction.imageUrl = source.readString();
        return shareAction;
    }

    /**
     * Every slot of the returned array starts null.
     */
    public ShareAction[] newShareActionArray(int size) {
        return new ShareAction[size];
    }
}
