/*
 * Rebuilds a SubComment from a Parcel field by field, with the raw Creator methods forwarding to
 * typed helpers.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.entity.User;

final class SubCommentCreator implements Parcelable.Creator{

	@Override
	public Object createFromParcel(Parcel source) {
		return readSubComment(source);
	}

	@Override
	public Object[] newArray(int size) {
		return subCommentArray(size);
	}

	/**
	 * Reads two longs, the user, the content, an int time, a flag int and the privileges in this
	 * fixed order, so the writing side must use the same sequence.
	 */
	public SubComment readSubComment(Parcel source) {
		SubComment subComment = new SubComment();
		subComment.commentId = source.readLong();
		subComment.subCommentId = source.readLong();
		subComment.user = source.readParcelable(User.class.getClassLoader());
		subComment.content = source.readString();
		subComment.addTime = source.readInt();
		// Any nonzero int counts as true.
		subComment.isHost = source.readInt() == 0 ? false : true;
		subComment.privileges = source.readParcelable(Privilege.class.getClassLoader());
		return subComment;
	}

	public SubComment[] subCommentArray(int size) {
		return new SubComment[size];
	}

}
