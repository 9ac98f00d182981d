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
     * Field order must match how the Alarm was written; one mismatch shifts every later read.
     */
    public Alarm parseAlarm(Parcel source) {
        Alarm alarm = new Alarm();
        alarm.id = source.readInt();
        // Some flags count only 1 as true, while others below treat any nonzero value as true.
        alarm.enabled = source.readInt() == 1;
        alarm.deleteAfterUse = source.readInt() == 1;
        alarm.hour = source.readInt();
        alarm.minutes = source.readInt();
        // Repeat days arrive as a single int that is wrapped in RepeatDays.
        alarm.daysOfWeek = new RepeatDays(source.readInt());
        // time is the only long.
        alarm.time = source.readLong();
        alarm.vibrate = source.readInt() == 1;
        alarm.label = source.readString();
        alarm.alert = source.readString();
        alarm.silent = source.readInt() == 1;
        alarm.volume = source.readInt();
        alarm.snoozeMinutes = source.readInt();
        alarm.gradualVolume = source.readInt() == 0 ? false : true;
        alarm.snoozeTimes = source.readInt();
        alarm.duration = source.readInt();
        alarm.mode = source.readInt();
        alarm.wakeCheck = source.readInt() == 0 ? false : true;
        alarm.strictMode = source.readInt() == 0 ? false : true;
        alarm.type = source.readInt();
        return alarm;
    }

    public Alarm[] newAlarmArray(int size) {
        return new Alarm[size];
    }
}
