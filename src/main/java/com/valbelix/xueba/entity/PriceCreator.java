/*
 * Recreates a Price from a Parcel through its empty constructor. It reads name, price, saved
 * price, key and point in the order Price.writeToParcel writes them, so a change on one side must
 * be made on the other.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class PriceCreator implements Parcelable.Creator{

    @Override
    public Object createFromParcel(Parcel source) {
        return readPrice(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newPriceArray(size);
    }

    public Price readPrice(Parcel in) {
        Price price = new Price();
        price.name = in.readString();
        price.price = in.readDouble();
        price.savePrice = in.readDouble();
        price.key = in.readInt();
        price.point = in.readInt();
        return price;
    }

    public Price[] newPriceArray(int size) {
        return new Price[size];
    }
}
