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
     * Every field is read positionally, so any change in order or type must be mirrored where User
     * is written. Otherwise each later field is read shifted.
     */
    public User parseUser(Parcel source) {
        User user = new User();
        user.uid = source.readString();
        user.nickname = source.readString();
        user.avatar = source.readString();
        user.gender = source.readInt();
        user.school = source.readString();
        user.signature = source.readString();
        user.email = source.readString();
        user.phone = source.readString();
        // birthday is the only long in the sequence.
        user.birthday = source.readLong();
        user.province = source.readString();
        user.city = source.readString();
        user.grade = source.readInt();
        user.major = source.readString();
        user.background = source.readString();
        // The nested exp, vip, headwear and bubble objects each use their own class's loader.
        user.exp = source.readParcelable(Exp.class.getClassLoader());
        // Flags travel as ints: 0 is false and any other value is true.
        user.followed = source.readInt() == 0 ? false : true;
        user.followingMe = source.readInt() == 0 ? false : true;
        user.followCount = source.readInt();
        user.fansCount = source.readInt();
        user.postCount = source.readInt();
        user.likeCount = source.readInt();
        user.totalTime = source.readInt();
        user.todayTime = source.readInt();
        user.rank = source.readInt();
        user.level = source.readInt();
        user.coins = source.readInt();
        user.verified = source.readInt() == 0 ? false : true;
        user.verifyInfo = source.readString();
        user.motto = source.readString();
        user.blocked = source.readInt() == 0 ? false : true;
        user.role = source.readInt();
        user.vip = (Vip) source.readParcelable(Vip.class.getClassLoader());
        user.badge = source.readString();
        user.headwear = (Headwear) source.readParcelable(Headwear.class
                .getClassLoader());
        user.banned = source.readInt() == 0 ? false : true;
        user.remark = source.readString();
        user.bubble = source.readParcelable(Bubble.class.getClassLoader());
        user.status = source.readInt();
        return user;
    }

    public User[] newUserArray(int size) {
        return new User[size];
    }
}
