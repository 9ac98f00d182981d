/*
 * Rebuilds a FeedPhoto from a Parcel in the order FeedPhoto.writeToParcel writes it, with the raw
 * Creator methods forwarding to typed helpers.
 */
package com.valbelix.xueba.entity.photo;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Image;

final class FeedPhotoCreator implements Parcelable.Creator{

	@Override
	public Object createFromParcel(Parcel source) {
		return readFeedPhoto(source);
	}

	@Override
	public Object[] newArray(int size) {
		return feedPhotoArray(size);
	}

	public FeedPhoto readFeedPhoto(Parcel source) {
		FeedPhoto fp = new FeedPhoto();
		fp.id = source.readLong();
		fp.image = source.readParcelable(Image.class.getClassLoader());
		fp.likeNum = source.readInt();
		fp.addTime = source.readInt();
		fp.user = source.readParcelable(User.class.getClassLoader());
		fp.status = source.readInt();
		fp.description = source.readString();
		// readParcelableArray returns a Parcelable[], which cannot be cast to Tag[] as a whole, so
		// each element is cast into a new Tag[]; a null array stays null.
		Parcelable[] tsrr = source.readParcelableArray(Tag.class.getClassLoader());
		if (tsrr == null) {
			fp.tags = null;
		} else {
			fp.tags = new Tag[tsrr.length];
			for (int i = 0; i < tsrr.length; i++) {
				fp.tags[i] = (Tag)tsrr[i];
			}
		}
		// Only 1 counts as true, matching the 1 or 0 the writer uses.
		fp.isLike = source.readInt() == 1;
		fp.last = source.readString();
		return fp;
	}
	
	public FeedPhoto[] feedPhotoArray(int size) {
		return new FeedPhoto[size];
	}
}
