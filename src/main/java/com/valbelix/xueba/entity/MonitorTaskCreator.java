/*
 * Rebuilds a MonitorTask from a Parcel by reading five ints (startTime, timeOffset, type, endTime,
 * tomatoNumber), then finished and notified as ints where only 1 means true. The writing side must
 * match this order.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class MonitorTaskCreator implements Parcelable.Creator<MonitorTask> {

	@Override
	public MonitorTask createFromParcel (Parcel source) {
		return readFromParcel(source);
	}
	
	@Override
	public MonitorTask[] newArray (int size) {
		return createArray(size);
	}
	
	public MonitorTask readFromParcel(Parcel source) {
		MonitorTask t = new MonitorTask();
		t.startTime = source.readInt();
		t.timeOffset = source.readInt();
		t.type = source.readInt();
		t.endTime = source.readInt();
		t.tomatoNumber = source.readInt();
		t.finished = (source.readInt() == 1);
		t.notified = (source.readInt() == 1);
		return t;
	}
	public MonitorTask[] createArray(int size) {
		return new MonitorTask[size];
	}
}
