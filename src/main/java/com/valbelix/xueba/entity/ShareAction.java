/*
 * Describes one share request, with a platform code, title, text, link and image URL, that can
 * travel in a Parcel and give a display label for its platform.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareAction implements Parcelable {

    public int platform;
    public String title;
    public String text;
    public String link;
    public String imageUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(platform);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(link);
        dest.writeString(imageUrl);
    }

    public static final Parcelable.Creator CREATOR = new ShareActionCreator();

    /**
     * Maps platform codes 1 to 6 to their display labels; any other code, including the default 0,
     * gives an empty string.
     */
    public String platformName() {
        String name = "";
        switch (platform) {
            case 6:
                name = "QQ好友";
                break;
            case 4:
                name = "QQ空间";
                break;
            case 5:
                name = "人人";
                break;
            case 3:
                name = "新浪微博";
                break;
            case 1:
                name = "微信好友";
                break;
            case 2:
                name = "朋友圈";
                break;
        }
        return name;
    }
}
