/*
 * Adapts App's own parcel creator to the untyped Parcelable.Creator interface: objects come from
 * App.CREATOR, and arrays are created here.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class AppCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return parseApp(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newAppArray(size);
    }

    /**
     * Reads what App.writeToParcel wrote, through App's own creator.
     */
    public App parseApp(Parcel source) {
        return App.CREATOR.createFromParcel(source);
    }

    /**
     * Every slot of the returned array starts null.
     */
    public App[] newAppArray(int size) {
        return new App[size];
    }
}
