/*
 * Rebuilds an Answer from a Parcel by reading its fields in a fixed order: id, group id, user,
 * content, pictures, type and add time. The Creator methods delegate to the public readAnswer and
 * newAnswerArray helpers, and the read order must match the order the fields were written.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.entity.User;

final class AnswerCreator implements Parcelable.Creator<Answer> {

	@Override
	public Answer createFromParcel(Parcel source) {
		return readAnswer(source);
	}

	public Answer readAnswer(Parcel source) {
		Answer answer = new Answer();
		answer.id = source.readLong();
		answer.groupId = source.readLong();
		answer.user = source.readParcelable(User.class.getClassLoader());
		answer.content = source.readString();
		// A null array read from the parcel stays null rather than becoming empty; otherwise each
		// element is cast to Image, so a non-Image entry throws ClassCastException.
		Parcelable[] parcelables = source.readParcelableArray(Image.class.getClassLoader());
		if (parcelables == null) {
			answer.pics = null;
		} else {
			answer.pics = new Image[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				answer.pics[i] = (Image) parcelables[i];
			}
		}
		answer.type = source.readInt();
		answer.addTime = source.readInt();
		return answer;
	}

	@Override
	public Answer[] newArray(int size) {
		return newAnswerArray(size);
	}

	public Answer[] newAnswerArray(int size) {
		return new Answer[size];
	}
}
