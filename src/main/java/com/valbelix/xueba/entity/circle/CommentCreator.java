/*
 * Rebuilds a Comment from a Parcel in one fixed order that must mirror how it was written: ids,
 * content, user, pictures, floor, sub-comments, sub-comment count, add time, host flag and
 * privileges. Nested user, image, sub-comment and privilege objects are read with their own
 * classes' loaders.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.entity.User;

final class CommentCreator implements Parcelable.Creator<Comment> {

	@Override
	public Comment createFromParcel(Parcel source) {
		return readComment(source);
	}

	public Comment readComment(Parcel source) {
		Comment comment = new Comment();
		comment.commentId = source.readLong();
		comment.postId = source.readLong();
		comment.content = source.readString();
		comment.user = source.readParcelable(User.class.getClassLoader());
		// A null picture array stays null; otherwise each element is cast to Image.
		Parcelable[] parcelables = source.readParcelableArray(Image.class.getClassLoader());
		if (parcelables == null) {
			comment.pics = null;
		} else {
			comment.pics = new Image[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				comment.pics[i] = (Image) parcelables[i];
			}
		}
		comment.floor = source.readInt();
		// The parcelables variable is reused for the sub-comment array, with the same null
		// handling.
		parcelables = source.readParcelableArray(SubComment.class.getClassLoader());
		if (parcelables == null) {
			comment.subComments = null;
		} else {
			comment.subComments = new SubComment[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				comment.subComments[i] = (SubComment) parcelables[i];
			}
		}
		comment.subCommentNum = source.readInt();
		comment.addTime = source.readInt();
		// Any non-zero int counts as true.
		comment.isHost = source.readInt() == 0 ? false : true;
		comment.privileges = source.readParcelable(Privilege.class.getClassLoader());
		return comment;
	}

	@Override
	public Comment[] newArray(int size) {
		return newCommentArray(size);
	}

	public Comment[] newCommentArray(int size) {
		return new Comment[size];
	}
}
