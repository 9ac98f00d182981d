/*
 * Rebuilds a Page from a Parcel by reading id, title and url as strings in that order, which must
 * match how the Page was written, and supplies typed arrays.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class PageCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return readPage(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newPageArray(size);
	}
	
	public Page readPage(Parcel in) {
		Page page = new Page();
		page.id = in.readString();
		page.title = in.readString();
		page.url = in.readString();
		return page;
	}
	
	public Page[] newPageArray(int size) {
		return new Page[size];
	}
}
