/*
 * Rebuilds a Lesson from a Parcel by reading the int lessonId, four strings (title, date, time,
 * place), then the int repeat. The writing side must match this order.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class LessonCreator implements Parcelable.Creator<Lesson> {

	@Override
	public Lesson createFromParcel (Parcel source) {
		return readFromParcel(source);
	}
	
	@Override
	public Lesson[] newArray (int size) {
		return createArray(size);
	}
	
	public Lesson readFromParcel(Parcel source) {
		Lesson l = new Lesson();
		l.lessonId = source.readInt();
		l.title = source.readString();
		l.date = source.readString();
		l.time = source.readString();
		l.place = source.readString();
		l.repeat = source.readInt();
        return l;
    }  
    
    public Lesson[] createArray(int size) {
        return new Lesson[size];
    }  
}
