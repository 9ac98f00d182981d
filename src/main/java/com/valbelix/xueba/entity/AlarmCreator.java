/*
 * Adapts Alarm's own parcel creator to the untyped Parcelable.Creator interface: single Alarm
 * objects come from Alarm.CREATOR, and arrays are built here.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class AlarmCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return parseAlarm(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newAlarmArray(size);
    }

    /**
     * Reads what Alarm.writeToParcel wrote, through Alarm's own creator.
     */
    public Alarm parseAlarm(Parcel source) {
        return Alarm.CREATOR.createFromParcel(source);
    }

    /**
     * Slots start null, and a negative size throws NegativeArraySizeException.
     */
    public Alarm[] newAlarmArray(int size) {
        return new Alarm[size];
    }
}
