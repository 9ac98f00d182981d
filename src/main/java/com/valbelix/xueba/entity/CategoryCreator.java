/*
 * Rebuilds a Category from a Parcel by reading nine values in a fixed sequence, which must match
 * the writing side exactly. The leaf and expanded booleans travel as ints.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class CategoryCreator implements Parcelable.Creator<Category> {

	@Override
	public Category createFromParcel (Parcel source) {
		return readFromParcel(source);
	}
	
	@Override
	public Category[] newArray (int size) {
		return createArray(size);
	}
	
	public Category readFromParcel(Parcel source) {
		Category c = new Category();
		c.categoryId = source.readInt();
		c.name = source.readString();
		c.parentId = source.readInt();
		c.order = source.readInt();
		c.hierarchy = source.readInt();
		// Only 1 reads as true; 0, -1 or any other value reads as false.
		c.leaf = (source.readInt() == 1);
		c.updateTime = source.readInt();
		c.lastPage = source.readInt();
		c.expanded = (source.readInt() == 1);
		
        return c;
    }  
    
    public Category[] createArray(int size) {  
        return new Category[size];
    }  
}
