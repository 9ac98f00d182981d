/*
 * Carries a named price option with a price, saved amount, key and point, built from JSON or a
 * Parcel and copied by clone.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Price implements Parcelable, Cloneable {

    public String name;
    public double price;
    public double savePrice;
    public int key;
    public int point;

    public Price(JSONObject obj) {
        super();
        this.name = obj.optString("name");
        // optDouble yields NaN, not 0, when the key is missing or is not a number.
        this.price = obj.optDouble("price");
        this.savePrice = obj.optDouble("save_price");
        this.key = obj.optInt("key");
        this.point = obj.optInt("point");
    }

    public Price() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // PriceCreator reads these five values back in this same order.
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeDouble(savePrice);
        dest.writeInt(key);
        dest.writeInt(point);
    }

    public static final Parcelable.Creator CREATOR = new PriceCreator();

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * A shallow clone is a full copy since the fields are primitives and strings.
     */
    public Price copy() {
        Price price = null;
        try {
            price = (Price) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println(e.toString());
        }
        return price;
    }

    @Override
    public String toString() {
        return "Price{" +
                "name='" + name + '\'' +
                ", price=" + price +
                ", savePrice=" + savePrice +
                ", key=" + key +
                ", point=" + point +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Two prices are equal by name alone, so options with the same name but different amounts
        // compare equal.
        return o != null && name.equals(((Price) o).name);
    }
}
