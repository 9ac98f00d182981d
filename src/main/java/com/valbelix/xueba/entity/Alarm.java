/*
 * Holds one alarm's settings and moves them between a database cursor row, ContentValues for
 * writing, and a Parcel. New instances start from defaults: the current time, the default alarm
 * ringtone, and vibrate and snooze on. The int constructor then presets the time by alarm type.
 * copy gives the copy its own RepeatDays, equals compares the user-set options, and compareTo
 * orders alarms by time of day only.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.util.AlarmScheduler;

import java.util.Calendar;

public class Alarm implements Parcelable, Cloneable, Comparable<Object>{

	/**
	 * Starts at -1, and the cursor constructor reads it from column 0. It is written to the parcel
	 * but is absent from toContentValues and equals.
	 */
	public int alarmId;
	public boolean enabled;
	public int hour;
	public int minute;
	public RepeatDays daysOfWeek;
	public long alarmTime;
	public boolean vibrate;
	public String message = "";
	public String alertUri;
	public boolean snoozeEnabled;
	/**
	 * Set only by the cursor constructor, for an empty or "silent" alert, and by the parcel
	 * reader; the other constructors leave it false.
	 */
	public boolean silent;
	public int sleepMode;
	public int alarmType;
	public boolean studyRude;
	public int studyTime;
	public int studyMode = 0;
	/**
	 * restMinutes, prompted and audioStreamType travel only through the parcel; the cursor
	 * constructor and toContentValues skip them.
	 */
	public int restMinutes = 30;
	public boolean prompted = false;
	public boolean ringtoneEnabled = true;
	public int audioStreamType = AudioManager.STREAM_ALARM;
	
	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * 实例化
	 */
	public Alarm(){
		alarmId = -1;
		enabled = true;
		Calendar cal = Calendar.getInstance();
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		vibrate = true;
		daysOfWeek = new RepeatDays(0);
		// 默认就是在响闹钟的
		alertUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
		
		snoozeEnabled = true;
		sleepMode = 1;
		alarmType = 1;
		studyRude = false;
		studyTime = 60;
		studyMode = 0;
		ringtoneEnabled = true;
	}
	
	/**
	 * 从数据库游标创建
	 */
	public Alarm(Cursor c){
		// Reads by fixed column index, so the query must return its columns in this order; indices
		// 9 and 10 are not read.
		alarmId = c.getInt(0);
		enabled = c.getInt(5) == 1;
		snoozeEnabled = c.getInt(11) == 1;
		hour = c.getInt(1);
		minute = c.getInt(2);
		daysOfWeek = new RepeatDays(c.getInt(3));
		alarmTime = c.getLong(4);
		vibrate = c.getInt(6) == 1;
		message = c.getString(7);
		String alert = c.getString(8);
		// isEmpty also covers null, so a null, empty or "silent" alert all become "silent" with
		// silent set to true.
		if (TextUtils.isEmpty(alert) || "silent".equals(alert)){
			silent = true;
			alertUri = "silent";
		} else {
			alertUri = alert;
		}
		sleepMode = c.getInt(12);
		alarmType = c.getInt(13);
		// Here any nonzero value counts as true, whereas the flags above need exactly 1.
		studyRude = c.getInt(14) == 0? false:true;
		studyTime = c.getInt(15);
		studyMode = c.getInt(16);
		ringtoneEnabled = c.getInt(17) == 0? false:true;
	}
	
	public Alarm(int type){
		this();
		alarmType = type;
		// Type 1 gives 22:00 and type 2 gives 08:00; any other type keeps the current time set by
		// this().
		switch (type) {
		case 1:
			sleepMode = 1;
			hour = 22;
			minute = 0;
			break;

		case 2:
			hour = 8;
			minute = 0;
			break;
			
		default:
			break;
		}
	}
	
    // Returns the representation of the time of day in 24 hour format
    public String formatTime() {
    	// Only hour and minute reach the HH:mm pattern, so today's date and the current seconds
    	// don't change the text.
    	Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return ToastHelper.formatDate("HH:mm", calendar.getTimeInMillis());
    }
    
    /**
     * 转换为数据库列
     */
    public ContentValues toContentValues(){
    	ContentValues values = new ContentValues(8);
    	
        // alarm_time is recomputed on each save rather than copied from alarmTime. It is 0 when
        // any repeat day is set, and otherwise the value AlarmScheduler.computeTriggerTime returns
        // for this alarm.
        long time = 0;
        if (!daysOfWeek.hasAnyDay()){
            time = AlarmScheduler.computeTriggerTime(this);
        }

        values.put("enabled", enabled ? 1 : 0);
        values.put("snooze_enabled", snoozeEnabled ? 1 : 0);
        values.put("hour", hour);
        values.put("minute", minute);
        values.put("alarm_time", time);
        values.put("daysofweek", daysOfWeek.getMask());
        values.put("vibrate", vibrate ? 1 : 0);
        values.put("message", message);
        // A null alertUri is saved as "silent", which the cursor constructor reads back as silent.
        values.put("alert", (alertUri == null) ? "silent" : alertUri);
        values.put("sleep_mode", sleepMode);
        values.put("alarm_type", alarmType);
        values.put("study_rude", studyRude);
        values.put("study_time", studyTime);
        values.put("study_mode", studyMode);
        values.put("alarm_ringtone", ringtoneEnabled? 1 : 0);
        
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Order must match createFromParcel exactly, so a new field goes at the same position in
        // both.
        p.writeInt(alarmId);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(snoozeEnabled? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minute);
        p.writeInt(daysOfWeek.getMask());
        p.writeLong(alarmTime);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(message);
        p.writeString(alertUri);
        p.writeInt(silent? 1 : 0);
        p.writeInt(sleepMode);
        p.writeInt(alarmType);
        p.writeInt(studyRude? 1 : 0);
        p.writeInt(studyTime);
        p.writeInt(studyMode);
        p.writeInt(restMinutes);
        p.writeInt(prompted? 1 : 0);
        p.writeInt(ringtoneEnabled? 1 : 0);
        p.writeInt(audioStreamType);
    }

    public static final Parcelable.Creator<Alarm> CREATOR
            = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel p) {
            Alarm alarm = new Alarm();
            alarm.alarmId = p.readInt();
            alarm.enabled = p.readInt() == 1;
            alarm.snoozeEnabled = p.readInt() == 1;
            alarm.hour = p.readInt();
            alarm.minute = p.readInt();
            alarm.daysOfWeek = new RepeatDays(p.readInt());
            alarm.alarmTime = p.readLong();
            alarm.vibrate = p.readInt() == 1;
            alarm.message = p.readString();
            alarm.alertUri = p.readString();
            alarm.silent = p.readInt() == 1;
            alarm.sleepMode = p.readInt();
            alarm.alarmType = p.readInt();
            alarm.studyRude = p.readInt() == 1;
            alarm.studyTime = p.readInt();
            alarm.studyMode = p.readInt();
            alarm.restMinutes = p.readInt();
            alarm.prompted = p.readInt() == 1;
            alarm.ringtoneEnabled = p.readInt() == 1;
            alarm.audioStreamType = p.readInt();
            return alarm;
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    @Override
    public boolean equals(Object o) {
    	if (o == null || !(o instanceof Alarm)){
    		return false;
    	}
    	Alarm a = (Alarm) o;
        // alarmId, alarmTime, message, alarmType, silent, restMinutes, prompted and
        // audioStreamType are not compared.
        return a.snoozeEnabled == snoozeEnabled && a.enabled == enabled
                && a.hour == hour &&  a.minute == minute
                && a.vibrate == vibrate
                && a.daysOfWeek.getMask() == daysOfWeek.getMask()
                && a.sleepMode == sleepMode
                && TextUtils.equals(a.alertUri, alertUri)
                && a.studyRude == studyRude
                && a.studyMode == studyMode
                && a.studyTime == studyTime
                && a.ringtoneEnabled == ringtoneEnabled;
    }
    
    public Alarm copy(){
    	Alarm a = null;
    	try {
    		// super.clone copies fields shallowly, so daysOfWeek gets its own clone to keep the
    		// copy's repeat days apart from the original. If super.clone throws, the error is
    		// printed and null is returned.
    		a = (Alarm) super.clone();
    		a.daysOfWeek = (RepeatDays) this.daysOfWeek.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
    	return a;
    }
    
    public int toRingtoneType(){
    	int type;
    	// Type 1 maps to 2, type 2 maps to 1, type 3 stays 3, and any other type gives 1000.
    	switch (alarmType) {
		case 1:
			type = 2;
			break;
		case 2:
			type = 1;
			break;
		case 3:
			type = 3;
			break;
		default:
			type = 1000;
			break;
		}
    	return type;
    }

	@Override
	public int compareTo(Object another) {
		// A non-Alarm argument throws ClassCastException, and date and repeat days are ignored.
		Alarm alarm = (Alarm) another;
		return this.minutesBetween(alarm);
	}
	
	public int minutesBetween(Alarm another){
		// Gives signed minutes: 22:00 against 08:30 gives (22-8)*60 + (0-30) = 810, and the result
		// is negative when this alarm is earlier in the day.
		int hourSpan = hour - another.hour;
		int minuteSpan = minute - another.minute;
		return hourSpan * 60 + minuteSpan;
	}
}
