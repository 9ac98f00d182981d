/*
 * Rebuilds an Education from a Parcel by reading four strings in the order id, name, pinyin,
 * pinyinInitials; the writing side must use the same order.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class EducationCreator implements Parcelable.Creator<Education> {

	@Override
	public Education createFromParcel (Parcel source) {
		return readFromParcel(source);
	}
	
	@Override
	public Education[] newArray (int size) {
		return createArray(size);
	}
	
	public Education readFromParcel(Parcel source) {
		Education g = new Education();
		g.id = source.readString();
		g.name = source.readString();
		g.pinyin = source.readString();
		g.pinyinInitials = source.readString();
		
        return g;
    }  
    
    public Education[] createArray(int size) {  
        return new Education[size];
    }  
}
