/*
 * Parcelable creator that rebuilds a Bubble by reading url, color and bubbleColor in that order.
 * The writer must write a string, a string and an int in the same sequence, or every later field
 * is read shifted.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class BubbleCreator implements Parcelable.Creator<Bubble> {

	@Override
	public Bubble createFromParcel (Parcel source) {
		return readFromParcel(source);
	}
	
	@Override
	public Bubble[] newArray (int size) {
		return createArray(size);
	}
	
	public Bubble readFromParcel(Parcel source) {
		Bubble b = new Bubble();
		b.url = source.readString();
		b.color = source.readString();
		b.bubbleColor = source.readInt();
		
        return b;
    }  
    
    public Bubble[] createArray(int size) {  
        return new Bubble[size];
    }  
}
