/*
 * Rebuilds a Tag from a Parcel in the order Tag.writeToParcel writes it; the raw Creator methods
 * forward to typed helpers.
 */
package com.valbelix.xueba.entity.photo;

import android.os.Parcel;
import android.os.Parcelable;

final class TagCreator implements Parcelable.Creator{

	@Override
	public Object createFromParcel(Parcel source) {
		return readTag(source);
	}

	@Override
	public Object[] newArray(int size) {
		return tagArray(size);
	}

	public Tag readTag(Parcel source) {
		Tag tag = new Tag();
		tag.id = source.readInt();
		tag.name = source.readString();
		tag.type = source.readInt();
		tag.photoNum = source.readInt();
		tag.addTime = source.readInt();
		// Position comes through PositionCreator; last is not read, so it stays null.
		tag.position = source.readParcelable(Tag.Position.class.getClassLoader());
		return tag;
	}
	
	public Tag[] tagArray(int size) {
		return new Tag[size];
	}
}
