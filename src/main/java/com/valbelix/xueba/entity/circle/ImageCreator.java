/*
 * Rebuilds an Image from a Parcel by reading URL, thumbnail URL, width and height in that order;
 * the public readImage and newImageArray back the Creator methods.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

final class ImageCreator implements Parcelable.Creator<Image> {

	@Override
	public Image createFromParcel(Parcel source) {
		return readImage(source);
	}

	public Image readImage(Parcel source) {
		Image image = new Image();
		image.url = source.readString();
		image.thumbUrl = source.readString();
		image.width = source.readInt();
		image.height = source.readInt();
		return image;
	}

	@Override
	public Image[] newArray(int size) {
		return newImageArray(size);
	}

	public Image[] newImageArray(int size) {
		return new Image[size];
	}

}
