/*
 * Rebuilds a Tag.Position from a Parcel; the raw Creator methods forward to typed helpers.
 */
package com.valbelix.xueba.entity.photo;

import android.os.Parcel;
import android.os.Parcelable;

final class PositionCreator implements Parcelable.Creator{

	@Override
	public Object createFromParcel(Parcel source) {
		return readPosition(source);
	}

	@Override
	public Object[] newArray(int size) {
		return positionArray(size);
	}

	public Tag.Position readPosition(Parcel source) {
		Tag.Position position = new Tag.Position();
		// Reads turn as an int, then x and y as doubles, the order Position.writeToParcel uses.
		position.turn = source.readInt();
		position.x = source.readDouble();
		position.y = source.readDouble();
		return position;
	}
	
	public Tag.Position[] positionArray(int size) {
		return new Tag.Position[size];
	}

}
