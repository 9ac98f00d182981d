/*
 * Rebuilds a User from a parcel by reading every field in a fixed sequence, including the nested
 * Exp, Vip, Headwear and Bubble parcelables, and creates User arrays for the Parcelable.Creator
 * contract.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class UserCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return parseUser(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newUserArray(size);
    }

    /**
     * The order and types here must mirror User's write side exactly; one extra or missing read
     * shifts all later fields and can misread them or fail.
     */
    public User parseUser(Parcel source) {
        User user = new User();
        user.uid = source.readString();
        user.username = source.readString();
        user.nickname = source.readString();
        user.sex = source.readInt();
        user.type = source.readInt();
        user.avatar = source.readString();
        user.avatarTiny = source.readString();
        user.signature = source.readString();
        user.school = source.readString();
        // userId is the only long in the sequence.
        user.userId = source.readLong();
        user.cityId = source.readString();
        user.uniId = source.readString();
        user.gradeId = source.readInt();
        user.grade = source.readString();
        user.age = source.readString();
        // Each nested parcelable is read with its own class's loader so that its creator can be
        // found.
        user.exp = source.readParcelable(Exp.class.getClassLoader());
        // Booleans travel as ints, and any nonzero value counts as true.
        user.following = source.readInt() == 0 ? false : true;
        user.followMe = source.readInt() == 0 ? false : true;
        user.followerNum = source.readInt();
        user.friendNum = source.readInt();
        user.studyTime = source.readInt();
        user.postNum = source.readInt();
        user.questionNum = source.readInt();
        user.answerNum = source.readInt();
        user.adoptedNum = source.readInt();
        user.forumNum = source.readInt();
        user.expertLevel = source.readInt();
        user.admin = source.readInt() == 0 ? false : true;
        user.hxId = source.readString();
        user.hxPassword = source.readString();
        user.blocking = source.readInt() == 0 ? false : true;
        user.photoNum = source.readInt();
        // The Vip and Headwear results are cast to their types; the other nested reads are
        // assigned without a cast.
        user.vip = (Vip) source.readParcelable(Vip.class.getClassLoader());
        user.remark = source.readString();
        user.headwear = (Headwear) source.readParcelable(Headwear.class
                .getClassLoader());
        user.elite = source.readInt() == 0 ? false : true;
        user.eliteDescription = source.readString();
        user.forumBubble = source.readParcelable(Bubble.class.getClassLoader());
        // This must be the last read, matching the final value written.
        user.registerDays = source.readInt();
        return user;
    }

    public User[] newUserArray(int size) {
        return new User[size];
    }
}
