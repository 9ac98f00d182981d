/*
 * Rebuilds a MessagePhoto from a Parcel by reading the shared message fields (id, type, uid, add
 * time, data), then the creator user, photo id and picture URL, in that exact order.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.entity.User;

final class MessagePhotoCreator implements Parcelable.Creator<MessagePhoto> {

	@Override
	public MessagePhoto createFromParcel(Parcel source) {
		return readMessagePhoto(source);
	}

	public MessagePhoto readMessagePhoto(Parcel source) {
		MessagePhoto messagePhoto = new MessagePhoto();
		messagePhoto.messageId = source.readLong();
		messagePhoto.type = source.readInt();
		messagePhoto.uid = source.readLong();
		messagePhoto.addTime = source.readInt();
		messagePhoto.data = source.readString();
		// The creator is read with the User class loader; a null written value comes back as null.
		messagePhoto.creator = source.readParcelable(User.class.getClassLoader());
		messagePhoto.photoId = source.readLong();
		messagePhoto.picUrl = source.readString();
		return messagePhoto;
	}

	@Override
	public MessagePhoto[] newArray(int size) {
		return newMessagePhotoArray(size);
	}

	public MessagePhoto[] newMessagePhotoArray(int size) {
		return new MessagePhoto[size];
	}
}
