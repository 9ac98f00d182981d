package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class VipCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return parseVip(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newVipArray(size);
    }

    /**
     * Read order must match write order: level and expireTime as ints, then expireDate as a
     * string.
     */
    public Vip parseVip(Parcel source) {
        Vip vip = new Vip();
        vip.level = source.readInt();
        vip.expireTime = source.readInt();
        vip.expireDate = source.readString();
        return vip;
    }

    public Vip[] newVipArray(int size) {
        return new Vip[size];
    }
}
