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
     * Read order must match write order. Note that size is a string while appId, versionCode,
     * status and type are ints.
     */
    public App parseApp(Parcel source) {
        App app = new App();
        app.packageName = source.readString();
        app.name = source.readString();
        app.icon = source.readString();
        app.appId = source.readInt();
        app.url = source.readString();
        app.description = source.readString();
        app.versionName = source.readString();
        app.size = source.readString();
        app.versionCode = source.readInt();
        app.status = source.readInt();
        app.type = source.readInt();
        return app;
    }

    public App[] newAppArray(int size) {
        return new App[size];
    }
}
