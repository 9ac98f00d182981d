/*
 * Rebuilds a Post from a Parcel, reading ids and forum fields, author, title and content, flags,
 * pictures, counts, local list state, privileges, lock flag, like count and forum picture in one
 * fixed order. Since Parcel reads are positional, adding or moving a field means changing the
 * writer in step.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.entity.User;

final class PostCreator implements Parcelable.Creator<Post> {

	@Override
	public Post createFromParcel(Parcel source) {
		return readPost(source);
	}

	public Post readPost(Parcel source) {
		Post post = new Post();
		post.postId = source.readLong();
		post.forumId = source.readInt();
		post.forumName = source.readString();
		post.user = source.readParcelable(User.class.getClassLoader());
		post.title = source.readString();
		post.content = source.readString();
		// Boolean flags are stored as ints and any positive value counts as true; zero and
		// negatives read as false.
		post.isElite = source.readInt() > 0;
		post.isTop = source.readInt() > 0;
		post.isHot = source.readInt() > 0;
		// A null picture array stays null; otherwise each element is cast to Image.
		Parcelable[] parcelables = source.readParcelableArray(Image.class.getClassLoader());
		if (parcelables == null) {
			post.pics = null;
		} else {
			post.pics = new Image[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				post.pics[i] = (Image) parcelables[i];
			}
		}
		post.hasPic = source.readInt() > 0;
		post.floorNum = source.readInt();
		post.commentNum = source.readInt();
		// The local and list-position fields are parceled too, so they survive the round trip with
		// the rest of the post.
		post.localType = source.readInt();
		post.lastCommentTime = source.readInt();
		post.addTime = source.readInt();
		post.localOrder = source.readInt();
		post.itemPosition = source.readInt();
		post.itemOffset = source.readInt();
		post.isNew = source.readInt() > 0;
		post.privileges = source.readParcelable(Privilege.class.getClassLoader());
		post.isLocked = source.readInt() > 0;
		post.likeNum = source.readInt();
		post.forumPic = source.readString();
		return post;
	}

	@Override
	public Post[] newArray(int size) {
		return newPostArray(size);
	}

	public Post[] newPostArray(int size) {
		return new Post[size];
	}
}
