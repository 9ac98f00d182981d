/*
 * Rebuilds a Forum from a Parcel field by field in a fixed order, including its admin users as a
 * Parcelable array; the Creator methods delegate to readForum and newForumArray.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.entity.User;

final class ForumCreator implements Parcelable.Creator<Forum> {

	@Override
	public Forum createFromParcel(Parcel source) {
		return readForum(source);
	}

	public Forum readForum(Parcel source) {
		Forum forum = new Forum();
		forum.forumId = source.readInt();
		forum.classId = source.readInt();
		forum.className = source.readString();
		forum.name = source.readString();
		forum.intro = source.readString();
		forum.pic = source.readString();
		forum.userNum = source.readInt();
		forum.postNum = source.readInt();
		// Only exactly 1 means true here; any other int, such as 2, reads as false.
		forum.isRecommend = source.readInt() == 1;
		// A null admin array stays null; otherwise each element is cast to User.
		Parcelable[] parcelables = source.readParcelableArray(User.class.getClassLoader());
		if (parcelables == null) {
			forum.admins = null;
		} else {
			forum.admins = new User[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				forum.admins[i] = (User) parcelables[i];
			}
		}
		forum.isJoined = source.readInt() == 1;
		return forum;
	}

	@Override
	public Forum[] newArray(int size) {
		return newForumArray(size);
	}

	public Forum[] newForumArray(int size) {
		return new Forum[size];
	}
}
