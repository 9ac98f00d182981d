/*
 * A checklist item with an id, text and checked flag that travels in a Parcel. The flag is written
 * as 1 or 0 after the id and content, and the reading side must use that order.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Todo implements Parcelable {

    public int id;
    public String content;
    public boolean checked;

    @Override
    public String toString() {
        return "Todo [id=" + id + ", content=" + content + ", isChecked="
                + checked + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(content);
        dest.writeInt(checked ? 1 : 0);
    }

    public static final Parcelable.Creator CREATOR = new TodoCreator();
}
