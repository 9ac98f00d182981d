/*
 * Rebuilds a Headwear from a Parcel by reading its single picUrl string; the writing side must
 * write just that string.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class HeadwearCreator implements Parcelable.Creator<Headwear> {

	@Override
	public Headwear createFromParcel (Parcel source) {
		return readFromParcel(source);
	}
	
	@Override
	public Headwear[] newArray (int size) {
		return createArray(size);
	}
	
	public Headwear readFromParcel(Parcel source) {
		Headwear h = new Headwear();
		h.picUrl = source.readString();
		
        return h;
    }  
    
    public Headwear[] createArray(int size) {  
        return new Headwear[size];
    }  
}
