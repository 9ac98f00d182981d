/*
 * Holds one lesson with its date, time, place and repeat setting, and moves it between a database
 * cursor, ContentValues for writing, a Parcel, and a sort order built from DateUtils2 day offsets.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.util.DateUtils2;

import java.text.ParseException;

public class Lesson implements Parcelable, Comparable {

    public int lessonId;
    public String title;
    public String date;
    public String time;
    public String place;
    public int repeat;

    /**
     * A fresh lesson gets id -1, an empty title and place, the current date and time, and repeat
     * 1.
     */
    public Lesson() {
        super();
        lessonId = -1;
        title = "";
        date = DateUtils2.getTodayDateString();
        time = DateUtils2.getCurrentTimeString();
        place = "";
        repeat = 1;
    }

    /**
     * Columns are read by position, so the query must select id, title, date, time, place and
     * repeat in exactly that order.
     */
    public Lesson(Cursor cursor) {
        super();
        lessonId = cursor.getInt(0);
        title = cursor.getString(1);
        date = cursor.getString(2);
        time = cursor.getString(3);
        place = cursor.getString(4);
        repeat = cursor.getInt(5);
    }

    /**
     * The id is not included, and the date and time go under the keys "my_date" and "my_time".
     */
    public ContentValues toContentValues() {
        ContentValues cValues = new ContentValues();
        cValues.put("title", title);
        cValues.put("my_date", date);
        cValues.put("my_time", time);
        cValues.put("place", place);
        cValues.put("repeat", repeat);
        return cValues;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(lessonId);
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(place);
        dest.writeInt(repeat);
    }

    public static final Parcelable.Creator CREATOR = new LessonCreator();

    @Override
    public int compareTo(Object another) {
        return compareByTime((Lesson) another);
    }

    /**
     * Both dates become day offsets. When both are zero or more, the smaller offset sorts first.
     * Otherwise the difference is flipped: offsets 3 and -1 give -1 - 3 = -4, so the lesson at 3
     * sorts first. An unparsable date returns 0, so the pair counts as equal.
     */
    public int compareByTime(Lesson another) {
        int compare = 0;
        try {
            int today = (int) DateUtils2.daysFromToday(DateUtils2.parseDateString(date));
            int anotherDays = (int) DateUtils2.daysFromToday(DateUtils2.parseDateString(another.date));
            if (today >= 0 && anotherDays >= 0) {
                compare = today - anotherDays;
            } else {
                compare = anotherDays - today;
            }

        } catch (ParseException e) {
        }
        return compare;
    }

    @Override
    public String toString() {
        // If the date cannot be parsed, the exception is logged and the empty string is returned.
        String result = new String();
        try {
            result = date + " " + time + " " + DateUtils2.formatWeekday(DateUtils2.parseDateString(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
