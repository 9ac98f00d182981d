/*
 * Rebuilds a MessageCircle from a Parcel: first the shared message fields (id, type, uid, add
 * time), then forum, post, comment, author, content and target fields, and last data and type2.
 * Parcel reads are positional, so a read out of step with the writer shifts every later field.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.entity.User;

final class MessageCircleCreator implements Parcelable.Creator<MessageCircle> {

	@Override
	public MessageCircle createFromParcel(Parcel source) {
		return readMessageCircle(source);
	}

	public MessageCircle readMessageCircle(Parcel source) {
		MessageCircle messageCircle = new MessageCircle();
		messageCircle.messageId = source.readLong();
		messageCircle.type = source.readInt();
		messageCircle.uid = source.readLong();
		messageCircle.addTime = source.readInt();
		messageCircle.forumId = source.readInt();
		messageCircle.forumName = source.readString();
		messageCircle.postId = source.readLong();
		messageCircle.postTitle = source.readString();
		messageCircle.commentId = source.readLong();
		// Both author and targetUser come back null when null was written.
		messageCircle.author = source.readParcelable(User.class.getClassLoader());
		messageCircle.contentId = source.readLong();
		messageCircle.content = source.readString();
		messageCircle.targetUser = source.readParcelable(User.class.getClassLoader());
		messageCircle.targetContentId = source.readLong();
		messageCircle.targetContent = source.readString();
		// data comes after the circle-specific fields here, so the writer must place it there too.
		messageCircle.data = source.readString();
		messageCircle.type2 = source.readString();
		return messageCircle;
	}

	@Override
	public MessageCircle[] newArray(int size) {
		return newMessageCircleArray(size);
	}

	public MessageCircle[] newMessageCircleArray(int size) {
		return new MessageCircle[size];
	}
}
