/*
 * Rebuilds an Exp from a Parcel by reading four ints in the order level, expBegin, expEnd, expAll;
 * the writing side must match this order.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class ExpCreator implements Parcelable.Creator<Exp> {

	@Override
	public Exp createFromParcel (Parcel source) {
		return readFromParcel(source);
	}
	
	@Override
	public Exp[] newArray (int size) {
		return createArray(size);
	}
	
	public Exp readFromParcel(Parcel source) {
		Exp exp = new Exp();
		exp.level = source.readInt();
		exp.expBegin = source.readInt();
		exp.expEnd = source.readInt();
		exp.expAll = source.readInt();
        return exp;
    }  
    
    public Exp[] createArray(int size) {  
        return new Exp[size];
    }  
}
