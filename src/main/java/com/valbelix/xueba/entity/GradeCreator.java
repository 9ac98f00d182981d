package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class GradeCreator implements Parcelable.Creator<Grade> {

	@Override
	public Grade createFromParcel (Parcel source) {
		return readFromParcel(source);
	}
	
	@Override
	public Grade[] newArray (int size) {
		return createArray(size);
	}
	
	/**
	 * Reads an int code and then a string name. The writer must produce exactly this pair in order.
	 */
	public Grade readFromParcel(Parcel source) {
		Grade g = new Grade();
		g.code = source.readInt();
		g.name = source.readString();
        return g;
    }  
    
    public Grade[] createArray(int size) {  
        return new Grade[size];
    } 
}
